/*
 * Renders one merchant's offers as deal rows in a list. getView inflates or recycles a row, caches
 * its child views in a ViewHolder kept in the row's tag, and fills in the description, expiry,
 * cashback, coupon code and offer-type icon. It also wires the share and favorite buttons. A
 * favorite click flips the flag on the offer and redraws at once, asks the activity to save it,
 * and flips the flag back on failure. Share and favorite reach the activity only when the adapter
 * was built with an RBPBaseSupportActivity as its context.
 */
package com.cyvofen.android.ui.merchant;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class RBPDealsAdapter extends ArrayAdapter<RBSOffer> {

    /**
     * Shared by every instance of the adapter; dates print as month/day/two-digit year with no
     * leading zeros.
     */
    private static DateFormat dateFormatter = new SimpleDateFormat("M/d/yy");

    /**
     * This stays null when the context is not an RBPBaseSupportActivity. Share clicks then do
     * nothing, and favorite clicks only toggle the flag locally.
     */
    private RBPBaseSupportActivity activity;
    /**
     * Every row takes its cashback text and colour from this single merchant, not from the offer.
     */
    private RBSMerchant merchant;

    public RBPDealsAdapter(Context context, int textViewResourceId, List<RBSOffer> objects, RBSMerchant merchant) {

        super(context, textViewResourceId, objects);
        this.merchant = merchant;
        if (context instanceof RBPBaseSupportActivity) {
            this.activity = (RBPBaseSupportActivity)context;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        final RBSOffer value = getItem(position);

        final ViewHolder viewHolder;// to reference the child views for later actions
        // With no row to recycle, a new row is inflated and its holder is stored in the tag. A
        // recycled row hands its holder back through getTag, which avoids repeated findViewById
        // lookups.
        if (v == null) {

            // inflate the layout
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.item_deal, parent, false);

            // bind view references
            viewHolder = new ViewHolder();

            viewHolder.dealIcon = (RBPTextView)v.findViewById(R.id.dealIcon);
            viewHolder.dealTypeText = (TextView)v.findViewById(R.id.dealTypeText);
            viewHolder.favoriteButton = (RBPTextView)v.findViewById(R.id.favoriteButton);
            viewHolder.shareButton = (RBPTextView)v.findViewById(R.id.shareButton);
            viewHolder.descriptionText = (TextView)v.findViewById(R.id.descriptionText);
            viewHolder.expiryDateText = (TextView)v.findViewById(R.id.expiryDateText);
            viewHolder.percentCashbackText = (TextView)v.findViewById(R.id.percentCashbackText);
            viewHolder.couponCodeText = (TextView)v.findViewById(R.id.couponCodeText);
            viewHolder.couponCodeContainer = (LinearLayout) v.findViewById(R.id.couponCodeContainer);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        if (value != null) {

            Resources resources = getContext().getResources();

            viewHolder.descriptionText.setText(value.getName());
            // Both branches set text and visibility, because a recycled row may still show the
            // previous offer's expiry.
            if (value.getEndDate() != null) {
                viewHolder.expiryDateText.setText("Exp. " + dateFormatter.format(value.getEndDate().getTime()));
                viewHolder.expiryDateText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.expiryDateText.setText("");
                viewHolder.expiryDateText.setVisibility(View.GONE);
            }

            viewHolder.percentCashbackText.setText(RBPTextUtil.cashbackMessage(getContext(), this.merchant));

            // The brand colour is used only when the merchant is tracking and its high cashback is
            // positive; a high of 0 shows grey even while tracking.
            if (this.merchant.isTracking() && this.merchant.getCashbackHigh() > 0) {
                viewHolder.percentCashbackText.setTextColor(resources.getColor(R.color.secondary_brand_color));
            } else {
                viewHolder.percentCashbackText.setTextColor(resources.getColor(R.color.rbp_grey));
            }

            viewHolder.couponCodeText.setText(value.getCode());
            // A null or empty code hides the whole coupon container. Otherwise the code is also
            // stored as the container's tag.
            if (value.getCode() == null || value.getCode().length() == 0) {
                viewHolder.couponCodeContainer.setVisibility(View.GONE);
            } else {
                viewHolder.couponCodeContainer.setVisibility(View.VISIBLE);
                // This is needed because the null-item branch below hides couponCodeText, and a
                // recycled row may arrive in that state.
                viewHolder.couponCodeText.setVisibility(View.VISIBLE);
                viewHolder.couponCodeContainer.setTag(value.getCode());
            }

            // The icon and the label both come from the same offer-type string.
            String dealIconString = getDealIconString(value.getOfferType());
            viewHolder.dealIcon.setText(dealIconString);

            viewHolder.dealTypeText.setText(value.getOfferType());

            // The position tag is read back when the button is clicked, so the listener looks up
            // the offer at click time instead of capturing it.
            viewHolder.shareButton.setTag(position);
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    int position = (Integer) v.getTag();
                    RBSOffer value = getItem(position);

                    if (activity != null) {
                        activity.share(value, "WebView Offers");
                    }
                }
            });

            // The tag records which offer the favorite listener was built for, and the listener
            // is rebuilt only when a recycled row now shows a different offer object.
            if (value != viewHolder.favoriteButton.getTag()) {
                viewHolder.favoriteButton.setTag(value);
                final ViewHolder holder = viewHolder;
                viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag flips and the button redraws before the request, so the row
                        // changes right away, and onFailure flips it back.
                        final boolean isFavorite = !value.isFavorite();
                        value.setFavorite(isFavorite);
                        updateFavoriteButton(value, holder.favoriteButton);

                        if (activity != null) {
                            activity.favorite(value, isFavorite, new RBSBaseManager.Listener<Void>() {
                                @Override
                                public void onSuccess(Void results) {}

                                @Override
                                public void onFailure(RennozoException ex) {

                                    // This restores the state from before the click and redraws
                                    // through the holder that was captured when the listener was
                                    // built.
                                    value.setFavorite(!isFavorite);
                                    updateFavoriteButton(value, holder.favoriteButton);

                                    if (activity != null) {
                                        activity.handleException(ex, true);
                                    }
                                }
                            });
                        }
                    }
                });
            }

            // This runs on every bind, not only when the listener is rebuilt, so a recycled row
            // always shows its current offer's favorite state.
            updateFavoriteButton(value, viewHolder.favoriteButton);
        } else {
            // A null item clears the row's texts and hides the coupon code text.
            viewHolder.dealIcon.setText("");
            viewHolder.descriptionText.setText("");
            viewHolder.expiryDateText.setText("");

            viewHolder.expiryDateText.setText("");
            viewHolder.couponCodeText.setText("");
            viewHolder.couponCodeText.setVisibility(View.GONE);
        }

        return v;
    }

    private void updateFavoriteButton(RBSOffer value, RBPTextView favoriteButton)
    {
        // The selected state follows the favorite flag, and the button switches between the filled
        // icon in the favorite colour and the outline icon in black.
        favoriteButton.setSelected(value.isFavorite());
        if (value.isFavorite()) {
            favoriteButton.setText(R.string.iconFavoriteFilled);
            favoriteButton.setTextColor(getContext().getResources().getColor(R.color.favorite_color));
        } else {
            favoriteButton.setText(R.string.iconFavorite);
            favoriteButton.setTextColor(getContext().getResources().getColor(android.R.color.black));
        }
    }

    /**
     * Offer types are matched exactly and case-sensitively. Null or any other type keeps the
     * generic deal icon, so "percentage off" in lower case gets the generic icon.
     */
    private String getDealIconString(String offerType) {
        Resources res = getContext().getResources();

        String dealIconType = res.getString(R.string.iconDeal);
        if (offerType == null) {
            dealIconType = res.getString(R.string.iconDeal);
        } else if (offerType.equals("Percentage Off")) {
            dealIconType = res.getString(R.string.iconDealPercentOff);
        } else if (offerType.equals("Free Shipping")) {
            dealIconType = res.getString(R.string.iconDealFreeShipping);
        } else if (offerType.equals("Buy One / Get One")) {
            dealIconType = res.getString(R.string.iconDealFree);
        }

        return dealIconType;
    }

    /**
     * One holder is created for each inflated row and kept in that row's tag for reuse when the
     * row is recycled.
     */
    private class ViewHolder {

        public RBPTextView dealIcon;
        public TextView dealTypeText;
        public RBPTextView favoriteButton;
        public RBPTextView shareButton;
        public TextView descriptionText;
        public TextView expiryDateText;
        public TextView percentCashbackText;
        public TextView couponCodeText;
        public LinearLayout couponCodeContainer;
    }
}
