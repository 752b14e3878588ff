/*
 * Shows each category as a row with its name and an icon glyph in a list. Rows are rebuilt in
 * getView, which reuses recycled row views through a ViewHolder kept in the view's tag. The glyph
 * text is picked from the category id by getCategoryIconString. The glyph colour cycles through
 * five colour resources by row position in getCategoryIconColor.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.category.RBSCategory;
import com.cyvofen.android.ui.controls.RBPTextView;

import java.util.List;

/**
 * Categories Adapter.
 * 
 */
public class RBPCategoriesAdapter extends ArrayAdapter<RBSCategory> {

	/**
	 * Holds a row's two child views so that recycled rows skip the findViewById lookups; it is
	 * stored as the row view's tag.
	 */
	private static class ViewHolder {
		TextView nameText;
		RBPTextView iconText;
	}

	/**
	 * Constructor.
	 */
	public RBPCategoriesAdapter(Context context, int textViewResourceId,
			List<RBSCategory> objects) {
		// The base ArrayAdapter keeps this list as its data, so a caller that changes the list and
		// then calls notifyDataSetChanged sees the rows refresh.
		super(context, textViewResourceId, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RBSCategory value = getItem(position);

		ViewHolder viewHolder;
		// No recycled view is available, so a row is inflated and its holder is built and attached
		// once; later reuse relies on that tag being a ViewHolder.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_category, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView) v.findViewById(R.id.nameText);
			viewHolder.iconText = (RBPTextView) v.findViewById(R.id.iconText);
			v.setTag(viewHolder);
		} else {
			// A recycled row must have come from this adapter, since its tag is cast straight to
			// ViewHolder.
			viewHolder = (ViewHolder) v.getTag();
		}

		if (value != null) {
			viewHolder.nameText.setText(value.getName());
			viewHolder.iconText.setText(getCategoryIconString(value.getId()));
			// The colour follows the row position, not the category, so the same category can
			// change colour if the list order changes.
			viewHolder.iconText.setTextColor(getCategoryIconColor(position));
		} else {
			// A null item blanks both texts so a reused row shows nothing stale; the icon colour
			// is left as the previous row set it.
			viewHolder.nameText.setText("");
			viewHolder.iconText.setText("");
		}

		return v;
	}

	/**
	 * Maps a position onto one of five colour resources in a repeating cycle and resolves it to a
	 * colour value.
	 */
	private int getCategoryIconColor(int position) {
		int iconColor = R.color.category_icon_0;

		// For example, position 7 gives 7 % 5 = 2, which selects category_icon_2. A negative
		// position would give a negative remainder, match no case and keep category_icon_0.
		int mod = position % 5;
		switch (mod) {
		case 0:
			iconColor = R.color.category_icon_0;
			break;
		case 1:
			iconColor = R.color.category_icon_1;
			break;
		case 2:
			iconColor = R.color.category_icon_2;
			break;
		case 3:
			iconColor = R.color.category_icon_3;
			break;
		case 4:
			iconColor = R.color.category_icon_4;
			break;
		}

		return getContext().getResources().getColor(iconColor);
	}

	/**
	 * Returns the glyph string for a category id by exact string match; a null id or any id
	 * without a branch, such as "24", keeps the generic iconCategory string.
	 */
	private String getCategoryIconString(String categoryId) {
		Resources res = getContext().getResources();

		// The default is read first, so every unmatched id falls through to it.
		String icon = res.getString(R.string.iconCategory);

		if (categoryId == null) {
			icon = res.getString(R.string.iconCategory);

		} else if (categoryId.equals("1")) {
			icon = res.getString(R.string.iconCategoryAppliances);

		} else if (categoryId.equals("2")) {
			icon = res.getString(R.string.iconCategoryBaby);

		} else if (categoryId.equals("3")) {
			icon = res.getString(R.string.iconCategoryBooks);

		} else if (categoryId.equals("4")) {
			icon = res.getString(R.string.iconCategoryBusiness);

		} else if (categoryId.equals("6")) {
			icon = res.getString(R.string.iconCategoryClothing);

		} else if (categoryId.equals("7")) {
			icon = res.getString(R.string.iconCategoryComputers);

		} else if (categoryId.equals("8")) {
			icon = res.getString(R.string.iconCategoryElectronics);

		} else if (categoryId.equals("9")) {
			icon = res.getString(R.string.iconCategoryFlowers);

		} else if (categoryId.equals("10")) {
			icon = res.getString(R.string.iconCategoryFood);

		} else if (categoryId.equals("11")) {
			icon = res.getString(R.string.iconCategoryGames);

		} else if (categoryId.equals("12")) {
			icon = res.getString(R.string.iconCategoryGiftCards);

		} else if (categoryId.equals("13")) {
			icon = res.getString(R.string.iconCategoryHealth);

		} else if (categoryId.equals("14")) {
			icon = res.getString(R.string.iconCategoryHome);

		} else if (categoryId.equals("15")) {
			icon = res.getString(R.string.iconCategoryInStore);

		} else if (categoryId.equals("16")) {
			icon = res.getString(R.string.iconCategoryJewelry);

		} else if (categoryId.equals("17")) {
			icon = res.getString(R.string.iconCategoryLuxury);

		} else if (categoryId.equals("18")) {
			icon = res.getString(R.string.iconCategoryMusic);

		} else if (categoryId.equals("19")) {
			icon = res.getString(R.string.iconCategoryPhone);

		} else if (categoryId.equals("20")) {
			icon = res.getString(R.string.iconCategoryCoupon);

		} else if (categoryId.equals("21")) {
			icon = res.getString(R.string.iconCategoryShoes);

		} else if (categoryId.equals("22")) {
			icon = res.getString(R.string.iconCategorySports);

		} else if (categoryId.equals("23")) {
			icon = res.getString(R.string.iconCategoryTravel);
		}

		return icon;
	}

}
