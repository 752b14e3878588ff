/*
 * Adapter that draws one row per merchant price comparison with the price, the discount, the price
 * after discount, the cashback percentage and the merchant logo. Rows are recycled through a
 * ViewHolder kept in the row's tag. When a comparison has no logo URL, the merchant is looked up
 * asynchronously, and the logo view's tag, which holds the merchant ID, stops a late reply from
 * drawing onto a row that has since been reused for another merchant. A boolean resource decides
 * whether the original price is struck through and the after-discount price shown.
 */
package com.cyvofen.android.ui.product;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;

import java.text.DecimalFormat;
import java.util.List;

public class RBPProductComparisonsAdapter extends ArrayAdapter<RBSProductComparison> {

	private static DecimalFormat priceFormatter = new DecimalFormat("0.00");
	/**
	 * Drops trailing zeros and keeps at most two decimals, so a cashback of 2.5 shows "2.5%" and
	 * 3.456 shows "3.46%".
	 */
	private static DecimalFormat percentFormatter = new DecimalFormat("#.##");
	/**
	 * Read once when the class loads, so the application instance must already exist by the time
	 * the adapter is first used.
	 */
	private static ImageLoader imageLoader = RBPApplication.getInstance().getHttpManager().getImageLoader();
	
	public RBPProductComparisonsAdapter(Context context, int textViewResourceId, List<RBSProductComparison> objects) {
		super(context, textViewResourceId, objects);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
    	View row = convertView;    	
    	RBSProductComparison value = getItem(position);
    	
    	ViewHolder viewHolder;
    	
        // Only new rows are inflated and wired up; recycled rows reuse the holder stored in their
        // tag.
        if(row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.item_productcomparison, parent, false);
            
            viewHolder = new ViewHolder();
            viewHolder.logoImageView = (NetworkImageView)row.findViewById(R.id.logoImageView);
        	viewHolder.priceText = (TextView)row.findViewById(R.id.priceText);
        	viewHolder.priceAdjustmentText = (TextView)row.findViewById(R.id.priceAdjustmentText);
        	viewHolder.priceAdjustedText = (TextView)row.findViewById(R.id.priceAdjustedText);
        	viewHolder.percentCashbackText = (TextView)row.findViewById(R.id.percentCashbackText);
        	
        	// strike through the original price when the after-cashback price is shown
    		if (!getContext().getResources().getBoolean(R.bool.disableAfterCashbackMessaging))
    			viewHolder.priceText.setPaintFlags(viewHolder.priceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

            row.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)row.getTag();
        }        

        // Reset first so a recycled row never keeps text from the item it showed before.
        viewHolder.priceAdjustedText.setText("");
    	viewHolder.priceAdjustmentText.setText("");
    	viewHolder.percentCashbackText.setText("");
        
    	if (value != null) {
    		Resources res = getContext().getResources();
    		String priceAdjustmentText;
    		    		
    		// With price 20, discount 3 and discounted price 17, this gives "$20.00", "$17.00",
    		// "3.00" formatted for the adjustment, and the cashback figure.
    		viewHolder.priceText.setText("$" + priceFormatter.format(value.getPrice()));
    		viewHolder.priceAdjustedText.setText("$" + priceFormatter.format(value.getDiscountedPrice()));
    		viewHolder.percentCashbackText.setText(percentFormatter.format(value.getCashback()) + "%");
    		
    		// When the flag is set, the adjustment is shown as "(3.00)" and the after-discount
    		// price is hidden; otherwise it reads "(- $3.00)" and that price is made visible
    		// again, since a recycled row may have hidden it.
    		if (res.getBoolean(R.bool.disableAfterCashbackMessaging)) {
    			priceAdjustmentText = "(" + priceFormatter.format(value.getDiscount()) + ")";
    			viewHolder.priceAdjustedText.setVisibility(View.GONE);
    		}
    		else {
    			priceAdjustmentText = "(- $" + priceFormatter.format(value.getDiscount()) + ")";
    			viewHolder.priceAdjustedText.setVisibility(View.VISIBLE);
    		}    		
    		viewHolder.priceAdjustmentText.setText(priceAdjustmentText);
    		
    		final String merchantId = value.getMerchantId();		
    		// The tag records which merchant this row currently shows, for the async logo check
    		// below.
    		viewHolder.logoImageView.setTag(merchantId);

    		if (value.getLogoUrl() == null) {
    			// Cleared so the previous row's logo does not show while the lookup runs.
    			viewHolder.logoImageView.setImageUrl(null, imageLoader);
    			final ViewHolder holder = viewHolder;
    			RBPApplication.getInstance().getDatabaseManager().merchant(merchantId, new RBSBaseManager.Listener<RBSMerchant>() {

    				public void onSuccess(RBSMerchant results) {
    					// The row may have been recycled while the lookup ran, so the logo is set
    					// only if the tag still holds the merchant ID this request was made for.
    					String currentMerchantId = (String)holder.logoImageView.getTag();
    					
    					if (currentMerchantId != null && currentMerchantId.equals(merchantId) && holder.logoImageView != null) {						
    						if (results != null)
    							holder.logoImageView.setImageUrl(results.getLogoURL(), imageLoader);
    					}
    				}

    				// A failed lookup leaves the cleared logo in place and shows nothing further.
    				public void onFailure(RennozoException ex) {
    				}	    	
    			});
    		}
    		else
    			viewHolder.logoImageView.setImageUrl(value.getLogoUrl(), imageLoader);
    	} else {
    		// A null item blanks the whole row, the logo included, so nothing from a previous item
    		// stays visible.
    		viewHolder.logoImageView.setImageUrl(null, imageLoader);
        	viewHolder.priceText.setText("");
        	viewHolder.priceAdjustedText.setText("");
        	viewHolder.priceAdjustmentText.setText("");
        	viewHolder.percentCashbackText.setText("");
    	}
    	
    	return row;
    }
	
	/**
	 * Caches the row's child views so findViewById runs once per inflated row rather than on every
	 * bind.
	 */
	private class ViewHolder {
		NetworkImageView logoImageView;
    	TextView priceText;
    	TextView priceAdjustmentText;
    	TextView priceAdjustedText;
    	TextView percentCashbackText;
	}
}
