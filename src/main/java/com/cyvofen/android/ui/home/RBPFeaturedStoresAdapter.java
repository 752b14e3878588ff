/*
 * Binds merchants to reused list rows and caches child views in a ViewHolder on each row's tag.
 * Each bind sets the cashback text and logo, wires share, favorite and shop-now buttons, and syncs
 * the favorite icon. Favorite clicks update the merchant and button first, call the activity, and
 * roll back on failure. In a favorites list, unfavorited rows either collapse by animation or are
 * removed after the activity reports success.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.controls.RBPCollapseAnimation;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.util.List;

public class RBPFeaturedStoresAdapter extends ArrayAdapter<RBSMerchant> {
	private RBPBaseSupportActivity activity;
	private boolean showingFavorites = false;
	/**
	 * The constructor always overwrites this default.
	 */
	private boolean animateCells = true;

	public RBPFeaturedStoresAdapter(Context context, int textViewResourceId, List<RBSMerchant> objects, boolean showingFavorites, boolean animateCells) {
		super(context, textViewResourceId, objects);
		this.showingFavorites = showingFavorites;
		this.animateCells = animateCells;
		// Without an activity context, share, favorite and shop-now clicks reach no activity.
		if(context instanceof RBPBaseSupportActivity) {
			activity = (RBPBaseSupportActivity) context;
		}
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder;
		
		final RBSMerchant value = getItem(position);
		// A new row is inflated once with its views cached; a recycled row reuses the holder from
		// its tag.
		if(v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_storefeatured, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.percentCashbackText = (TextView) v.findViewById(R.id.percentCashbackText);
			viewHolder.logoImageView = (NetworkImageView) v.findViewById(R.id.logoImageView);
			viewHolder.favoriteButton = (RBPTextView) v.findViewById(R.id.favoriteButton);
			viewHolder.shareButton = (RBPTextView) v.findViewById(R.id.shareButton);
			viewHolder.shopNowButton = (RBPTextView) v.findViewById(R.id.shopNowButton);
			v.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) v.getTag();
		}
		if(value != null) {
			SpannableStringBuilder builder = RBPTextUtil.cashbackSpannableStringBuilder(getContext(), value);
			// Syncs a recycled row's margin with this merchant: a collapsed row reopens for a
			// favorite, and an open row is hidden for a non-favorite by a bottom margin equal to
			// minus its height.
			if(showingFavorites && animateCells) {
				LinearLayout storeView = (LinearLayout) v.findViewById(R.id.storeView);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) storeView.getLayoutParams();
				if(layoutParams.bottomMargin < 0 && value.isFavorite()) {
					layoutParams.bottomMargin = 0;
					storeView.setLayoutParams(layoutParams);
				} else if(layoutParams.bottomMargin >= 0 && !value.isFavorite()) {
					layoutParams.bottomMargin = -storeView.getHeight();
					storeView.setLayoutParams(layoutParams);
				}				
			}
			viewHolder.percentCashbackText.setText(builder);

			viewHolder.logoImageView.setImageUrl(value.getLogoURL(), RBPApplication.getInstance().getHttpManager().getImageLoader());

			// Position is read back at click time, so sharing uses the merchant currently at that
			// position.
			viewHolder.shareButton.setTag(position);
			viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					RBSMerchant value = getItem(position);
					if(activity != null) {
						activity.share(value, (showingFavorites) ? "Favorite Merchants" : "Featured Merchants");
					}
				}
			});
							
			final View cellView = v;
			// The listener is rebuilt only when the merchant object differs from the one tagged on
			// the button, even if the ids match.
			if(value != viewHolder.favoriteButton.getTag()) {
				viewHolder.favoriteButton.setTag(value);
				final ViewHolder holder = viewHolder;
				viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The flag and icon flip before the activity call; the failure path
						// restores them.
						final boolean isFavorite = !value.isFavorite();
						value.setFavorite(isFavorite);
						updateFavoriteButton(value, holder.favoriteButton, cellView, true);
						if(activity != null) {
							activity.favorite(value, isFavorite, new RBSBaseManager.Listener<Void>(){

								@Override
								public void onSuccess(Void results) {
									// Only the non-animated favorites list drops the merchant
									// here, since the animated one has already collapsed the row.
									if(showingFavorites && !animateCells && !isFavorite) {
										RBPFeaturedStoresAdapter.this.remove(value);										
										RBPFeaturedStoresAdapter.this.notifyDataSetChanged();
									}
								}

								@Override
								public void onFailure(RennozoException exception) {
									// Reverts the local flag and button to match the failed
									// change, then lets the activity handle the exception.
									value.setFavorite(!isFavorite);
									updateFavoriteButton(value, holder.favoriteButton, cellView, true);
									if(activity != null) {
										activity.handleException(exception, true);
									}
								}
								
							});							
						}
					}
				});
			}

			// The listener is rebuilt only when the row's position changes. Integer equality
			// compares values, so a row re-bound at the same position keeps its listener.
			Integer posObject = position;
			if(!posObject.equals(viewHolder.shopNowButton.getTag())) {
				viewHolder.shopNowButton.setTag(posObject);
				viewHolder.shopNowButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int position = (Integer) v.getTag();
						// The bounds check skips a position that no longer exists, e.g. tag 5
						// after the list has shrunk to 5 items.
						if(activity != null && position >= 0 && position < RBPFeaturedStoresAdapter.this.getCount()) {
							RBSMerchant merchant = getItem(position);
							if(activity != null) {
								activity.shopNow(merchant);
							}
						}
					}
				});
			}
			
			// Passing false keeps getView from triggering notifyDataSetChanged while binding.
			updateFavoriteButton(value, viewHolder.favoriteButton, cellView, false);
			
		} else {
			// A null item clears the cashback text and logo.
			viewHolder.percentCashbackText.setText("");
			viewHolder.logoImageView.setImageUrl(null, RBPApplication.getInstance().getHttpManager().getImageLoader());
		}
		
		return v;
	}

	/**
	 * Sets the selected state, icon and color from the merchant's flag. In an animated favorites
	 * list, an unfavorited row whose margin is not yet negative starts a collapse. Click paths
	 * pass notifyChange true to refresh a favorites list.
	 */
	private void updateFavoriteButton(RBSMerchant value, RBPTextView favoriteButton, View view, boolean notifyChange) {
		favoriteButton.setSelected(value.isFavorite());
		if(value.isFavorite()) {
			favoriteButton.setText(R.string.iconFavoriteFilled);
			favoriteButton.setTextColor(getContext().getResources().getColor(R.color.favorite_color));
		} else {
			favoriteButton.setText(R.string.iconFavorite);
			favoriteButton.setTextColor(getContext().getResources().getColor(android.R.color.black));
			if(showingFavorites && animateCells) {
				LinearLayout storeView = (LinearLayout) view.findViewById(R.id.storeView);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) storeView.getLayoutParams();
				if(layoutParams.bottomMargin >= 0) {
					RBPCollapseAnimation collapseAnimation = new RBPCollapseAnimation(storeView, 500);
					storeView.startAnimation(collapseAnimation);
				}
			}
		}
		if(showingFavorites && notifyChange) {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * There is one holder per inflated row, kept in the row's tag.
	 */
	private class ViewHolder {
		TextView percentCashbackText;
		NetworkImageView logoImageView;
		RBPTextView favoriteButton;
		RBPTextView shareButton;
		RBPTextView shopNowButton;
	}
}
