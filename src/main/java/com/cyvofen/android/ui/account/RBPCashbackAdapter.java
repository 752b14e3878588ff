/*
 * Turns a list of cashback records into rows of the item_cashback layout. getView inflates a row
 * only when no recycled view is given, and stores a ViewHolder in the row's tag so later calls
 * skip the findViewById lookups. Each bind picks a paid or pending icon from the status and fills
 * the name, status, formatted amount and purchase date. A null item clears every field. The money
 * formatter is created lazily from the adapter's context, while the date formatter is one static
 * instance shared by all adapters.
 */
package com.cyvofen.android.ui.account;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.user.RBSCashback;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for cashback list.
 */
public class RBPCashbackAdapter extends ArrayAdapter<RBSCashback> {
    /**
     * Prints the full month name, a two-digit day and a four-digit year in the default locale.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM dd, yyyy");

    /**
     * Stays null until getMoneyFormatter first runs, then is reused for every row of this adapter.
     */
    private DecimalFormat moneyFormatter = null;

    public RBPCashbackAdapter(Context context, int textViewResourceId, List<RBSCashback> objects) {
        super(context, textViewResourceId, objects);
    }

    /**
     * Builds the formatter on first use from getContext(), which the ArrayAdapter constructor has
     * already set.
     */
    private DecimalFormat getMoneyFormatter() {
        if (moneyFormatter == null) {
            moneyFormatter = RBPTextUtil.getMoneyFormatter(getContext());
        }

        return moneyFormatter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder viewHolder;
        RBSCashback value = getItem(position);
        // A null convertView means no recycled row is available, so a new row is inflated and its
        // holder is attached; otherwise the holder saved in the tag is reused.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_cashback, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.iconText = (RBPTextView) v.findViewById(R.id.iconText);
            viewHolder.nameText = (TextView) v.findViewById(R.id.nameText);
            viewHolder.cashbackAmountText = (TextView) v.findViewById(R.id.cashbackAmountText);
            viewHolder.cashbackStatusText = (TextView) v.findViewById(R.id.cashbackStatusText);
            viewHolder.purchaseDateText = (TextView) v.findViewById(R.id.purchaseDateText);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // Set up the item display.
        if (value != null) {
            // Calling equals on the constant means a null status does not throw and falls through
            // to the pending icon.
            if (RBPTotalCashbackActivity.CashbackPaid.equals(value.getStatus())) {
                viewHolder.iconText.setText(R.string.iconPaid);
            } else {
                viewHolder.iconText.setText(R.string.iconPending);
            }

            viewHolder.nameText.setText(value.getMerchantName());
            viewHolder.cashbackStatusText.setText(value.getStatus());
            viewHolder.cashbackAmountText.setText(getMoneyFormatter().format(value.getCashbackAmount()));
            // The text is cleared for a null date, because a recycled row would otherwise keep the
            // date of the item it showed before.
            if (value.getPurchaseDate() == null) {
                viewHolder.purchaseDateText.setText("");
            } else {
                viewHolder.purchaseDateText.setText(dateFormatter.format(value.getPurchaseDate().getTime()));
            }
        } else {
            // Every field is blanked so that a recycled row never shows stale data for a null
            // item.
            viewHolder.nameText.setText("");
            viewHolder.cashbackStatusText.setText("");
            viewHolder.cashbackAmountText.setText("");
            viewHolder.purchaseDateText.setText("");
            viewHolder.iconText.setText("");
        }

        return v;
    }

    /**
     * Stores references to UI elements of an item view to increase performance.
     */
    private class ViewHolder {
        /**
         * These fields are filled once, when the row is inflated, and are read back through the
         * view's tag on every later bind.
         */
        RBPTextView iconText;
        TextView nameText;
        TextView cashbackStatusText;
        TextView cashbackAmountText;
        TextView purchaseDateText;
    }
}
