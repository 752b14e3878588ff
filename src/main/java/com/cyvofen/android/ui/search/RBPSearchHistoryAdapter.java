/*
 * Adapter that turns search history entries into rows from item_search: each row shows the entry's
 * name, with a barcode icon for scans and a search icon otherwise. Inflated rows keep a ViewHolder
 * in their tag, so recycled rows skip findViewById.
 */
package com.cyvofen.android.ui.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.store.RBSSearchHistory;
import com.cyvofen.android.ui.controls.RBPTextView;

import java.util.List;

public class RBPSearchHistoryAdapter extends ArrayAdapter<RBSSearchHistory>
{
    public RBPSearchHistoryAdapter(Context context, int textViewResourceId, List<RBSSearchHistory> searches)
    {
        super(context, textViewResourceId, searches);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        ViewHolder holder;

        RBSSearchHistory search = null;

        // A failing getItem is treated as no entry, which renders a blank row with the search
        // icon.
        try
        {
            search = getItem(position);
        }
        catch (Exception ex)
        {
            search = null;
        }

        if (v == null)
        {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(R.layout.item_search, parent, false);

            holder = new ViewHolder();

            holder.searchText = (TextView)v.findViewById(R.id.searchText);
            holder.iconText = (RBPTextView)v.findViewById(R.id.iconText);

            v.setTag(holder);
        }
        else
        {
            // A recycled row already carries the holder set when it was inflated.
            holder = (ViewHolder)v.getTag();
        }

        holder.searchText.setText(search == null ? "" : search.getName());

        if (search != null && search.isScan())
        {
            holder.iconText.setText(R.string.iconBarcode);
        }
        else
        {
            holder.iconText.setText(R.string.iconSearch);
        }

        return v;
    }

    /**
     * Caches a row's two child views.
     */
    private class ViewHolder
    {
        TextView searchText;
        RBPTextView iconText;
    }
}
