/*
 * Binds offers to reused list rows and caches each row's child views in a ViewHolder kept in the
 * row's tag. getView fills the name, expiry, coupon code and type icon from the offer and wires
 * the share and favorite buttons. It then asks the database manager for the offer's merchant
 * through a listener to fill in the logo and cashback text. A favorite click flips the offer's
 * flag and button at once, then calls the activity, and rolls both back if that call fails. In a
 * favorites list, an unfavorited row either collapses by animation and stays hidden by a negative
 * bottom margin, or is removed from the adapter after the activity reports success.
 */
package com.cyvofen.android.ui.home;

import android.content.Context;
import android.content.res.Resources;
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
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.controls.RBPCollapseAnimation;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class RBPFeaturedDealsAdapter extends ArrayAdapter<RBSOffer> {
	/**
	 * Shared by every instance; formats month and day without leading zeros and a two-digit year.
	 */
	private static DateFormat dateFormatter = new SimpleDateFormat("M/d/yy");
	/**
	 * Stays null when the context is not an RBPBaseSupportActivity, and then share and favorite
	 * clicks do nothing beyond local changes.
	 */
	private RBPBaseSupportActivity activity;
	private boolean showingFavorites = false;
	private boolean animateCells = false;
	
	/**
	 * The resource id only reaches ArrayAdapter, because getView inflates item_dealfeatured
	 * itself.
	 */
	public RBPFeaturedDealsAdapter(Context context, int textViewResourceId, List<RBSOffer> objects, boolean showingFavorites, boolean animateCells) {
		super(context, textViewResourceId, objects);
		this.showingFavorites = showingFavorites;
		this.animateCells = animateCells;
		if(context instanceof RBPBaseSupportActivity) {
			activity = (RBPBaseSupportActivity) context;
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder viewHolder;
		
		final RBSOffer value = getItem(position);
		// A new row is inflated and its views looked up once; a recycled row gets its cached
		// holder back from the tag.
		if(v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_dealfeatured, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.dealIcon = (RBPTextView) v.findViewById(R.id.dealIcon);
			viewHolder.dealTypeText = (TextView) v.findViewById(R.id.dealTypeText);
			viewHolder.favoriteButton = (RBPTextView) v.findViewById(R.id.favoriteButton);
			viewHolder.shareButton = (RBPTextView) v.findViewById(R.id.shareButton);
			viewHolder.descriptionText = (TextView) v.findViewById(R.id.descriptionText);				
			viewHolder.expiryDateText = (TextView) v.findViewById(R.id.expiryDateText);				
			viewHolder.percentCashbackText = (TextView) v.findViewById(R.id.percentCashbackText);
			viewHolder.merchantImage = (NetworkImageView) v.findViewById(R.id.merchantImage);
			viewHolder.couponCodeText = (TextView) v.findViewById(R.id.couponCodeText);
			viewHolder.couponCodeContainer = (LinearLayout) v.findViewById(R.id.couponCodeContainer);
			viewHolder.couponCodeSubContainer = (LinearLayout) v.findViewById(R.id.couponCodeSubContainer);
			viewHolder.couponCodePlaceholder = v.findViewById(R.id.couponCodePlaceholder);
			v.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder) v.getTag();
		}
		if (value != null) {
			// A recycled row keeps the margin of whatever it showed before, so it is brought in
			// line with this offer. A row collapsed earlier is reopened for a favorite, and an
			// open row is hidden for a non-favorite, e.g. a 120-pixel-high row gets bottom margin
			// -120.
			if(showingFavorites && animateCells) {
				LinearLayout dealView = (LinearLayout) v.findViewById(R.id.dealView);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dealView.getLayoutParams();
				if(layoutParams.bottomMargin < 0 && value.isFavorite()) {
					layoutParams.bottomMargin = 0;
					dealView.setLayoutParams(layoutParams);
				} else if(layoutParams.bottomMargin >= 0 && !value.isFavorite()) {
					layoutParams.bottomMargin = -dealView.getHeight();
					dealView.setLayoutParams(layoutParams);
				}				
			}
			viewHolder.descriptionText.setText(value.getName());
			
			if(value.getEndDate() != null) {
				viewHolder.expiryDateText.setText("Exp. " + dateFormatter.format(value.getEndDate().getTime()));
				viewHolder.expiryDateText.setVisibility(View.VISIBLE);
			} else {
				viewHolder.expiryDateText.setText("");
				viewHolder.expiryDateText.setVisibility(View.GONE);
			}

			// Cleared because the merchant lookup below fills this text later; otherwise a
			// recycled row would show the previous merchant's cashback until the reply.
			viewHolder.percentCashbackText.setText("");
			
			String dealIconString = getDealIconString(value.getOfferType());
			viewHolder.dealIcon.setText(dealIconString);
			viewHolder.dealTypeText.setText(value.getOfferType());
			viewHolder.couponCodeText.setText(value.getCode());
			// A null or empty code hides the code box and shows the placeholder. The code text is
			// made visible explicitly because the null-item branch sets it to GONE.
			if(value.getCode() == null || value.getCode().length() == 0) {
				viewHolder.couponCodeContainer.setVisibility(View.GONE);
				viewHolder.couponCodePlaceholder.setVisibility(View.VISIBLE);
			} else {
				viewHolder.couponCodeContainer.setVisibility(View.VISIBLE);
				viewHolder.couponCodeText.setVisibility(View.VISIBLE);
				viewHolder.couponCodeSubContainer.setTag(value.getCode());
				viewHolder.couponCodePlaceholder.setVisibility(View.GONE);
			}
			
			// The position is read from the tag at click time, so the listener shares whatever
			// offer sits at that position when clicked.
			viewHolder.shareButton.setTag(position);
			viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					RBSOffer value = getItem(position);
					if(activity != null) {
						activity.share(value, (showingFavorites) ? "Favorite Deals" : "Featured Deals");
					}
				}
			});
			
			// Captured so the favorite listener can animate this row's own deal view.
			final View cellView = v;
			// The offer in the tag shows which offer the current listener was built for; it is
			// rebuilt only when the row shows another offer object, even one with the same id.
			if(value != viewHolder.favoriteButton.getTag()) {
				viewHolder.favoriteButton.setTag(value);
				final ViewHolder holder = viewHolder;
				viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The flag and button change before the activity call, so the UI responds
						// at once.
						final boolean isFavorite = !value.isFavorite();
						value.setFavorite(isFavorite);
						updateFavoriteButton(value, holder.favoriteButton, cellView, true);
						if(activity != null) {
							activity.favorite(value, isFavorite, new RBSBaseManager.Listener<Void>() {

								@Override
								public void onSuccess(Void results) {
									// Removal happens only when cells are not animated; in the
									// animated case the row has already collapsed in
									// updateFavoriteButton.
									if(showingFavorites && !animateCells && !isFavorite) {
										RBPFeaturedDealsAdapter.this.remove(value);
										RBPFeaturedDealsAdapter.this.notifyDataSetChanged();
									}
								}

								@Override
								public void onFailure(RennozoException exception) {
									// Restores the previous flag and button, and refreshes the
									// list again when showing favorites.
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
			
			// notifyChange is false here because calling notifyDataSetChanged from inside getView
			// would re-bind the list over and over.
			updateFavoriteButton(value, viewHolder.favoriteButton, cellView, false);
			
			final String merchantId = value.getMerchantId();
			// The tag records which merchant this row expects, so a reply that arrives after the
			// row was recycled for another offer is ignored.
			viewHolder.merchantImage.setTag(merchantId);
			final ViewHolder holder = viewHolder;
			RBPApplication.getInstance().getDatabaseManager().merchant(merchantId, new RBSBaseManager.Listener<RBSMerchant>() {

				@Override
				public void onSuccess(RBSMerchant results) {
					String tag = (String) holder.merchantImage.getTag();
					if(tag != null && tag.equals(merchantId)) {
						if(holder.merchantImage != null && results != null) {
							if(results != null) {
								holder.merchantImage.setImageUrl(results.getLogoURL(), RBPApplication.getInstance().getHttpManager().getImageLoader());
								holder.percentCashbackText.setText(RBPTextUtil.cashbackMessage(getContext(), results));
								// Brand color is used only for a tracked merchant with
								// cashbackHigh above 0; a tracked merchant with cashbackHigh 0
								// gets grey.
								if(results.isTracking() && results.getCashbackHigh() > 0) {
									holder.percentCashbackText.setTextColor(getContext().getResources().getColor(R.color.secondary_brand_color));
								} else {
									holder.percentCashbackText.setTextColor(getContext().getResources().getColor(R.color.rbp_grey));
								}
							}
						}
					}
				}

				// On failure the row keeps the empty cashback text set during binding.
				@Override
				public void onFailure(RennozoException exception) {
				}
				
			});
		}
		else {
			// A null item clears the row's text and image.
			viewHolder.dealIcon.setText("");
			viewHolder.descriptionText.setText("");
			viewHolder.expiryDateText.setText("");
			viewHolder.merchantImage.setImageUrl(null, RBPApplication.getInstance().getHttpManager().getImageLoader());
			viewHolder.couponCodeText.setText("");
			viewHolder.couponCodeText.setVisibility(View.GONE);
		}
		
		return v;
	}

	/**
	 * Sets the selected state, icon and color from the offer's flag. When unfavoriting in an
	 * animated favorites list, it starts a collapse unless the row's bottom margin is already
	 * negative. Click paths pass notifyChange true so a favorites list refreshes.
	 */
	private void updateFavoriteButton(RBSOffer value, RBPTextView favoriteButton, View view, boolean notifyChange) {
		favoriteButton.setSelected(value.isFavorite());
		if(value.isFavorite()) {
			favoriteButton.setText(R.string.iconFavoriteFilled);
			favoriteButton.setTextColor(getContext().getResources().getColor(R.color.favorite_color));
		} else {
			favoriteButton.setText(R.string.iconFavorite);
			favoriteButton.setTextColor(getContext().getResources().getColor(android.R.color.black));
			if(showingFavorites && animateCells) {
				LinearLayout dealView = (LinearLayout) view.findViewById(R.id.dealView);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dealView.getLayoutParams();
				if(layoutParams.bottomMargin >= 0) {
					RBPCollapseAnimation collapseAnimation = new RBPCollapseAnimation(dealView, 500);
					dealView.startAnimation(collapseAnimation);
				}
			}
		}
		if(showingFavorites && notifyChange) {
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Maps the offer type text to an icon string. For example, "Free Shipping" gives
	 * iconDealFreeShipping, both "Buy One / Get One" and "Free with Purchase" give iconDealFree,
	 * and null or any other text gives iconDeal.
	 */
	private String getDealIconString(String offerType) {
		Resources res = getContext().getResources();
		return (offerType == null) ? res.getString(R.string.iconDeal) : (offerType.equals("Percentage Off") ? res.getString(R.string.iconDealPercentOff)
				: (offerType.equals("Free Shipping") ? res.getString(R.string.iconDealFreeShipping)
				: (offerType.equals("Buy One / Get One") ? res.getString(R.string.iconDealFree)
				: (offerType.equals("Free with Purchase") ? res.getString(R.string.iconDealFree)
				: res.getString(R.string.iconDeal)))));
	}

	/**
	 * There is one holder per inflated row, stored in the row's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		public RBPTextView dealIcon;
		public TextView dealTypeText;
		public RBPTextView favoriteButton;
		public RBPTextView shareButton;
		public TextView descriptionText;
		public TextView expiryDateText;
		public TextView percentCashbackText;
		public NetworkImageView merchantImage;
		public TextView couponCodeText;
		public LinearLayout couponCodeContainer;
		public LinearLayout couponCodeSubContainer;
		public View couponCodePlaceholder;
	}

}
