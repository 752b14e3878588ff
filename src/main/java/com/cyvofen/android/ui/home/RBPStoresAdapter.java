/*
 * Renders merchants as list rows, using the item_store layout or a layout given to the second
 * constructor. Each row's child views are cached in a ViewHolder kept as the row's tag, so
 * recycled rows skip the lookups. getView takes the first letter of each merchant's sortname as a
 * one-letter section header and shows it only where that letter differs from the previous item's.
 * It then fills name, cashback text and colour, deal count and logo, and blanks every field when
 * the item is null.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.List;

public class RBPStoresAdapter extends ArrayAdapter<RBSMerchant>
{
	/**
	 * When false, getView hides every header row whatever the letters are; the three-argument
	 * constructor leaves it true.
	 */
	private boolean showSectionHeaders = true;
	private int layoutResourceId = R.layout.item_store;
	/**
	 * Keeps both defaults: section headers shown and the item_store layout.
	 */
	public RBPStoresAdapter(Context context, int textViewResourceId, List<RBSMerchant> objects)
	{
		super(context, textViewResourceId, objects);
	}
	
	public RBPStoresAdapter(Context context, int textViewResourceId, List<RBSMerchant> objects, boolean showSectionHeaders, int layoutResourceId)
	{
		super(context, textViewResourceId, objects);
		this.showSectionHeaders = showSectionHeaders;
		this.layoutResourceId = layoutResourceId;
	}

	@Override
	public View getView(int position,  View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder = null;
		RBSMerchant value = this.getItem(position);
		// A row is inflated only when there is no view to recycle; a recycled view must come from
		// the same layout, since its tag is read back as a ViewHolder.
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.headerText = (TextView)v.findViewById(R.id.headerText);
			holder.percentCashbackText = (TextView)v.findViewById(R.id.percentCashbackText);
			holder.nameText = (TextView)v.findViewById(R.id.nameText);
			holder.dealCountText = (TextView)v.findViewById(R.id.dealCountText);
			holder.dealIconText = (RBPTextView)v.findViewById(R.id.dealsIconText);
			holder.logoImageView = (NetworkImageView)v.findViewById(R.id.logoImageView);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)v.getTag();
		}

		if (value != null)
		{
			Resources res = getContext().getResources();
			String previousSection = null;
			// previousSection stays null at position 0, which forces a header on the first row;
			// for later rows, a previous item without a sortname counts as section "".
			if (position > 0)
			{
				// Determine previous section header.
				RBSMerchant previousValue = this.getItem(position-1);
				previousSection = "";
				if (previousValue != null && previousValue.getSortname() != null && previousValue.getSortname().length() > 0)
				{
					previousSection = previousValue.getSortname().substring(0,  1).toUpperCase();
				}
			}
			
			// Determine current section name.
			String valueSection = "";
			if (value.getSortname() != null && value.getSortname().length() > 0)
			{
				valueSection = value.getSortname().substring(0,  1).toUpperCase();
			}

			// Example: sortnames "apple", "Avocado", "banana" give A, A, B, so rows 0 and 2 show a
			// header and row 1 hides it. Two adjacent items with no sortname both map to "", so
			// the second one hides its header.
			if (!showSectionHeaders || (previousSection != null && valueSection.equals(previousSection)))
			{
				holder.headerText.setVisibility(View.GONE);
			}
			else
			{
				holder.headerText.setText(valueSection);
				holder.headerText.setVisibility(View.VISIBLE);
			}
			
			holder.nameText.setText(value.getName());
			holder.percentCashbackText.setText(RBPTextUtil.cashbackMessage(getContext(), value));
			// Brand colour is used only for a tracked merchant with a positive high cashback;
			// every other case sets grey, which also overwrites a colour left on a recycled row.
			if (value.isTracking() && value.getCashbackHigh() > 0)
			{
				holder.percentCashbackText.setTextColor(res.getColor(R.color.secondary_brand_color));
			}
			else
			{
				holder.percentCashbackText.setTextColor(res.getColor(R.color.rbp_grey));				
			}
			// Zero deals hides the icon with INVISIBLE rather than GONE, so the row keeps the
			// icon's space.
			if (value.getDealCount() == 0)
			{
				holder.dealCountText.setText("");
				holder.dealIconText.setVisibility(View.INVISIBLE);
			}
			else
			{
				// E.g. 3 deals renders as "3 " followed by the deals string resource.
				holder.dealCountText.setText(String.format("%d %s", value.getDealCount(), res.getString(R.string.deals)));
				holder.dealIconText.setVisibility(View.VISIBLE);
			}
			holder.logoImageView.setImageUrl(value.getLogoURL(), RBPApplication.getInstance().getHttpManager().getImageLoader());
		}
		else
		{
			// Every field is reset because a recycled row may still hold another merchant's
			// values; the null URL makes the NetworkImageView drop the previous logo.
			holder.headerText.setVisibility(View.GONE);
			holder.percentCashbackText.setText("");
			holder.nameText.setText("");
			holder.dealCountText.setText("");
			holder.dealIconText.setVisibility(View.INVISIBLE);
			holder.logoImageView.setImageUrl(null, RBPApplication.getInstance().getHttpManager().getImageLoader());
		}

		return v;
	}

	/**
	 * Child views of one inflated row, stored as that row's tag.
	 */
	private class ViewHolder
	{
		TextView headerText;
		TextView percentCashbackText;
		TextView nameText;
		TextView dealCountText;
		RBPTextView dealIconText;
		NetworkImageView logoImageView;
	}
}
