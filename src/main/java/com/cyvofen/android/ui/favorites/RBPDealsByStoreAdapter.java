/*
 * Renders each merchant as a row with its name, a count in parentheses, and a logo fetched through
 * the app's image loader. Rows are recycled, and the view holder is stored as each row's tag.
 */
package com.cyvofen.android.ui.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;

import java.util.List;

public class RBPDealsByStoreAdapter extends ArrayAdapter<RBSMerchant> 
{
	public RBPDealsByStoreAdapter(Context context, int textViewResourceId, List<RBSMerchant> objects) 
	{
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		RBSMerchant merchant = this.getItem(position);
		ViewHolder holder;

		// A row is inflated only when no recycled view is given. Otherwise the holder saved in
		// that view's tag is reused.
		if (v == null) 
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.item_storedeals, parent, false);
			
			holder = new ViewHolder();
			holder.nameText = (TextView)v.findViewById(R.id.nameText);
			holder.logoImageView = (NetworkImageView)v.findViewById(R.id.logoImageView);
			
			v.setTag(holder);
		} 
		else 
			holder = (ViewHolder)v.getTag();

		if (merchant != null) 
		{
			// For example, a merchant named Shop with a count of 3 shows "Shop (3)".
			holder.nameText.setText(String.format("%s (%d)", merchant.getName(), merchant.getFavoriteOffersCount()));
			holder.logoImageView.setImageUrl(merchant.getLogoURL(), RBPApplication.getInstance().getHttpManager().getImageLoader());
		} 
		else 
		{
			// A null item clears both fields, so a recycled row does not keep the previous
			// merchant's name or logo.
			holder.nameText.setText("");
			holder.logoImageView.setImageUrl(null, RBPApplication.getInstance().getHttpManager().getImageLoader());
		}

		return v;
	}	
	
	private class ViewHolder 
	{
		NetworkImageView logoImageView;
		
		TextView nameText;
	}
}
