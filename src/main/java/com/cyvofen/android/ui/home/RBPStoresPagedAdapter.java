/*
 * Presents merchants held in pages, keyed by zero-based page number in a SparseArray, as one flat
 * list. Rows are drawn like RBPStoresAdapter's, with section headers always enabled. getCount
 * computes the length from the highest loaded page and its size. getItem maps a position to a page
 * and offset and returns null for any row whose page or entry is not loaded, which getView renders
 * as a blank placeholder. The adapter stores the caller's array itself, so pages the caller adds
 * are counted on the next getCount.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.List;

public class RBPStoresPagedAdapter extends BaseAdapter
{
	private Context context;
	private SparseArray<List<RBSMerchant>> pages;
	private int pageSize;

	public RBPStoresPagedAdapter(Context context, SparseArray<List<RBSMerchant>> objects, int pageSize)
	{
		this.context = context;
		this.pages = objects;
		this.pageSize = pageSize;
	}

	/**
	 * SparseArray keeps keys in ascending order, so the last key is the highest page; the array
	 * must not be empty here.
	 */
	private int maxPage()
	{
		return this.pages.keyAt(this.pages.size()-1);
	}

	@Override
	public int getCount()
	{
		if (pages == null || pages.size() == 0)
		{
			return 0;
		}
		else
		{
			// Counts every page below the highest as full. Example: page size 25 with pages 0 and
			// 2 loaded, page 2 holding 10 merchants, gives 2*25 + 10 = 60 rows, with rows 25 to 49
			// as empty placeholders.
			List<RBSMerchant> value = pages.valueAt(pages.size()-1);
			int lastPageCount = value.size();
			return maxPage()*pageSize + lastPageCount;
		}
	}

	@Override
	public Object getItem(int position)
	{
		// Example: position 57 with page size 25 is page 2, index 7.
		int page = position / this.pageSize;
		
		if (page < 0 || page > this.maxPage())
			return null;
		
		List<RBSMerchant> value = pages.get(page);
		if (value == null)
			return null;
			
		int index = position % this.pageSize;
		// A short page, like a missing one, yields null rather than an exception.
		if (index >= value.size())
			return null;
		
		return value.get(index);
	}

	@Override
	public long getItemId(int position)
	{
		// The row position doubles as the id.
		return position;
	}

	@Override
	public View getView(int position,  View convertView, ViewGroup parent)
	{
		View v = convertView;
		ViewHolder holder = null;
		RBSMerchant value = (RBSMerchant)this.getItem(position);
		if (v == null)
		{
			LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_store, parent, false);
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
			Resources res = context.getResources();
			String previousSection = null;
			// A previous row in a missing page counts as section "", so the current row shows its
			// own letter as a header.
			if (position > 0)
			{
				// Determine previous section header.
				RBSMerchant previousValue = (RBSMerchant)this.getItem(position-1);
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

			if (previousSection != null && valueSection.equals(previousSection))
			{
				holder.headerText.setVisibility(View.GONE);
			}
			else
			{
				holder.headerText.setText(valueSection);
				holder.headerText.setVisibility(View.VISIBLE);
			}
			
			holder.nameText.setText(value.getName());
			holder.percentCashbackText.setText(RBPTextUtil.cashbackMessage(context, value));
			if (value.isTracking() && value.getCashbackHigh() > 0)
			{
				holder.percentCashbackText.setTextColor(res.getColor(R.color.secondary_brand_color));
			}
			else
			{
				holder.percentCashbackText.setTextColor(res.getColor(R.color.rbp_grey));				
			}
			if (value.getDealCount() == 0)
			{
				holder.dealCountText.setText("");
				holder.dealIconText.setVisibility(View.INVISIBLE);
			}
			else
			{
				holder.dealCountText.setText(String.format("%d %s", value.getDealCount(), res.getString(R.string.deals)));
				holder.dealIconText.setVisibility(View.VISIBLE);
			}
			holder.logoImageView.setImageUrl(value.getLogoURL(), RBPApplication.getInstance().getHttpManager().getImageLoader());
		}
		else
		{
			// Rows of pages not yet loaded land here and are blanked, including any logo left on a
			// recycled view.
			holder.headerText.setVisibility(View.GONE);
			holder.percentCashbackText.setText("");
			holder.nameText.setText("");
			holder.dealCountText.setText("");
			holder.dealIconText.setVisibility(View.INVISIBLE);
			holder.logoImageView.setImageUrl(null, RBPApplication.getInstance().getHttpManager().getImageLoader());
		}

		return v;
	}

	private class ViewHolder
	{
		public TextView headerText;
		public TextView percentCashbackText;
		public TextView nameText;
		public TextView dealCountText;
		public RBPTextView dealIconText;
		public NetworkImageView logoImageView;
	}
}
