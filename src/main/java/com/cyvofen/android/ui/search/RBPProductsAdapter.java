/*
 * Renders a list of products in two row layouts. Products with more than one merchant get a row
 * showing the store count and price range; all others get a row with the first merchant's price,
 * discount, cashback text, merchant logo and a shop-now action. Rows are recycled, and each row
 * keeps its child views in a holder stored as the row's tag. In favorites mode a share and
 * favorite control appears. Toggling a favorite flips the product at once, then asks the hosting
 * activity to save the change and flips it back if saving fails.
 */
package com.cyvofen.android.ui.search;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.controls.RBPCollapseAnimation;
import com.cyvofen.android.ui.controls.RBPTextView;

import java.text.DecimalFormat;
import java.util.List;

public class RBPProductsAdapter extends ArrayAdapter<RBSProduct> {
	
	/**
	 * These values double as view-type indexes, so they must stay within 0 to getViewTypeCount()
	 * minus one for the list to recycle rows by type.
	 */
	private static int CELL_TYPE_MULTI = 0;
	private static int CELL_TYPE_SINGLE = 1;
	/**
	 * Always prints two decimals, e.g. 5 becomes "5.00" and 12.5 becomes "12.50".
	 */
	private static DecimalFormat priceFormatter = new DecimalFormat("0.00");
	/**
	 * Prints at most two decimals and drops trailing zeros, e.g. 2.5 becomes "2.5" and 3.0 becomes
	 * "3".
	 */
	private static DecimalFormat percentFormatter = new DecimalFormat("#.##");
	/**
	 * Fetched from the application singleton when the class loads, so that singleton must already
	 * exist before the first adapter is created.
	 */
	private static ImageLoader imageLoader = RBPApplication.getInstance().getHttpManager().getImageLoader();
	private boolean displayingFavorites = false;
	private boolean animateCells = true;
	/**
	 * Stays null when the context is not an RBPBaseSupportActivity; share, saving a favorite and
	 * shop-now then do nothing.
	 */
	private RBPBaseSupportActivity activity;
	
	public RBPProductsAdapter(Context context, int textViewResourceId, List<RBSProduct> objects, boolean displayingFavorites, boolean animateCells) {
		super(context, textViewResourceId, objects);
		this.displayingFavorites = displayingFavorites;
		this.animateCells = animateCells;
		if (context instanceof RBPBaseSupportActivity) {
			this.activity = (RBPBaseSupportActivity)context;
		}
	}
	
	@Override
	public int getViewTypeCount() {
	    // Must equal the number of distinct values getItemViewType returns, so that the list hands
	    // each builder only rows it inflated itself.
	    return 2;
	}
	
	@Override
	public int getItemViewType(int position) {
	    RBSProduct item = getItem(position);
	    // A merchant count of 3 gives the multi layout; a count of 1 or 0 gives the single layout.
	    return item.getMerchantCount() > 1 ? CELL_TYPE_MULTI : CELL_TYPE_SINGLE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
	    // Because recycled rows come back only for the same type, each builder can cast the row
	    // tag to the holder fields it filled itself.
	    return getItemViewType(position) == CELL_TYPE_MULTI ? getMultiView(position, convertView, parent) : getSingleView(position, convertView, parent);
	}
	
	public View getMultiView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RBSProduct value = getItem(position);
		final ViewHolder viewHolder;
		// Child lookups run once per inflated row and are cached in the holder; later binds reuse
		// them from the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_productmulti, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView)v.findViewById(R.id.nameText);
			viewHolder.logoImageView = (NetworkImageView)v.findViewById(R.id.logoImageView);
			viewHolder.merchantCountText = (TextView)v.findViewById(R.id.merchantCountText);
			viewHolder.priceRangeText = (TextView)v.findViewById(R.id.priceRangeText);
			viewHolder.favoriteControlsContainer = v.findViewById(R.id.favoriteControlsContainer);
			viewHolder.shareButton = (RBPTextView)v.findViewById(R.id.shareButton);
			viewHolder.favoriteButton = (RBPTextView)v.findViewById(R.id.favoriteButton);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)v.getTag();
		}
		// Visibility is set on every bind because a recycled row keeps the state of the product it
		// showed before.
		if (displayingFavorites) {
			viewHolder.favoriteControlsContainer.setVisibility(View.VISIBLE);
		} else {
			viewHolder.favoriteControlsContainer.setVisibility(View.GONE);
		}
		if (value != null) {
			final RBSProduct finalValue = value;
			final View cellView = v;
			
			// Undoes or applies a collapsed margin left over from the row's earlier product before
			// any content is bound.
			initializeCellHeight(v, value);
			viewHolder.nameText.setText(value.getName());
			viewHolder.logoImageView.setImageUrl(value.getImageUrl(), imageLoader);
			// A count of 3 shows "3" followed by a space and the stores string resource.
			viewHolder.merchantCountText.setText(String.format("%d %s", value.getMerchantCount(), getContext().getResources().getString(R.string.stores)));
			// A minimum of 4.5 and a maximum of 12 show "$4.50 - $12.00".
			viewHolder.priceRangeText.setText(String.format("$%s - $%s", priceFormatter.format(value.getPriceMin()), priceFormatter.format(value.getPriceMax())));
			// The click handler reads the position back from this tag and fetches the item as it
			// stands at click time.
			viewHolder.shareButton.setTag(position);
			viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					RBSProduct value = getItem(position);
					if (activity != null) {
						activity.share(value, "Favorite Products");
					}
				}
			});
			// The button tag holds the bound product. The listener is only replaced when the
			// row now shows a different product object.
			if (value != viewHolder.favoriteButton.getTag()) {
				viewHolder.favoriteButton.setTag(value);
				viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// The product is flipped locally before the request so the button changes
						// at once. The listener holds the product, holder and row from the bind
						// that created it, which stays valid because it is only replaced when the
						// row's product changes.
						final boolean isFavorite = !finalValue.isFavorite();
						finalValue.setFavorite(isFavorite);
						updateFavoriteButton(finalValue, viewHolder.favoriteButton, cellView, true);
						if (activity != null) {
							activity.favorite(finalValue, isFavorite, new RBSBaseManager.Listener<Void>() {
								
								@Override
								public void onSuccess(Void results) {
									// The row is removed only when favorites are shown without
									// animation and the product was just unfavorited; with
									// animation, updateFavoriteButton collapses the row instead.
									if (displayingFavorites && !animateCells && !isFavorite) {
										remove(finalValue);
										notifyDataSetChanged();
									}
								}
								
								@Override
								public void onFailure(final RennozoException ex) {
									// Restores the state from before the click and redraws the
									// button before handing the error to the activity.
									finalValue.setFavorite(!isFavorite);
									updateFavoriteButton(finalValue, viewHolder.favoriteButton, cellView, true);
									if (activity != null) {
										activity.handleException(ex, true);
									}
								}
							});
						}
						
					}
				});
			}
			// notifyChange is false here because a data-set change during binding would make the
			// list bind every row again.
			updateFavoriteButton(value, viewHolder.favoriteButton, cellView, false);
			
		} else {
			// Only the text and image are cleared for a missing item; the click handlers and tags
			// from the last bind stay in place.
			viewHolder.nameText.setText("");
			viewHolder.logoImageView.setImageUrl(null, imageLoader);
			viewHolder.merchantCountText.setText("");
			viewHolder.priceRangeText.setText("");
		}
		return v;
	}
	/**
	 * Works only in animated favorites mode. A collapsed row has a negative bottom margin equal to
	 * its height, e.g. a height of 120 gives a margin of -120. A favorite that is collapsed is
	 * restored to margin 0, and a non-favorite that is still open is hidden at once without
	 * animation. On a row that has not been laid out yet, getHeight() is 0, so the margin stays 0.
	 */
	private void initializeCellHeight(View v, RBSProduct value) {
		if (displayingFavorites && animateCells) {
			LinearLayout productView = (LinearLayout)v.findViewById(R.id.productView);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)productView.getLayoutParams();
			
			if (layoutParams.bottomMargin < 0 && value.isFavorite()) {
				layoutParams.bottomMargin = 0;
				productView.setLayoutParams(layoutParams);
			} else if (layoutParams.bottomMargin >= 0 && !value.isFavorite()) {
				layoutParams.bottomMargin = -productView.getHeight();
				productView.setLayoutParams(layoutParams);
			}
		}
	}
	
	public View getSingleView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		RBSProduct value = getItem(position);
		final ViewHolder viewHolder;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.item_product, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.nameText = (TextView)v.findViewById(R.id.nameText);
			viewHolder.logoImageView = (NetworkImageView)v.findViewById(R.id.logoImageView);
			viewHolder.merchantImageView = (NetworkImageView)v.findViewById(R.id.merchantImageView);
			viewHolder.priceText = (TextView)v.findViewById(R.id.priceText);
			viewHolder.priceAdjustmentText = (TextView)v.findViewById(R.id.priceAdjustmentText);
			viewHolder.priceAdjustedText = (TextView)v.findViewById(R.id.priceAdjustedText);
			viewHolder.adjustmentText = (TextView)v.findViewById(R.id.adjustmentText);
			viewHolder.favoriteControlsContainer = v.findViewById(R.id.favoriteControlsContainer);
			viewHolder.shareButton = (RBPTextView)v.findViewById(R.id.shareButton);
			viewHolder.favoriteButton = (RBPTextView)v.findViewById(R.id.favoriteButton);
			viewHolder.shopNowButton = (TextView)v.findViewById(R.id.shopNowButton);
			v.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder)v.getTag();
		}
		// These fields are filled only when the product has a merchant, so they are cleared first
		// or a recycled row would show the last product's prices.
		viewHolder.priceAdjustedText.setText("");
		viewHolder.priceAdjustmentText.setText("");
		viewHolder.adjustmentText.setText("");
		// Cleared so a recycled row does not show the previous merchant's logo while the new one
		// loads.
		viewHolder.merchantImageView.setImageUrl(null, imageLoader);
		
		if (displayingFavorites) {
			viewHolder.favoriteControlsContainer.setVisibility(View.VISIBLE);
		} else {
			viewHolder.favoriteControlsContainer.setVisibility(View.GONE);
		}
		if (value != null) {
			final RBSProduct finalValue = value;
			final View cellView = v;
			initializeCellHeight(v, value);
			viewHolder.nameText.setText(value.getName());
			viewHolder.logoImageView.setImageUrl(value.getImageUrl(), imageLoader);
			// This is the fallback price from the product maximum; the first merchant's price
			// replaces it below when one exists.
			viewHolder.priceText.setText("$" + priceFormatter.format(value.getPriceMax()));
			viewHolder.shareButton.setTag(position);
			viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer)v.getTag();
					RBSProduct value = getItem(position);
					if (activity != null) {
						activity.share(value, "Favorite Products");
					}
				}
			});
			if (value != viewHolder.favoriteButton.getTag()) {
				viewHolder.favoriteButton.setTag(value);
				viewHolder.favoriteButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						final boolean isFavorite = !finalValue.isFavorite();
						finalValue.setFavorite(isFavorite);
						updateFavoriteButton(finalValue, viewHolder.favoriteButton, cellView, true);
						if (activity != null) {
							activity.favorite(finalValue, isFavorite, new RBSBaseManager.Listener<Void>() {
								
								@Override
								public void onSuccess(Void results) {
									if (displayingFavorites && !animateCells && !isFavorite) {
										remove(finalValue);
										notifyDataSetChanged();
									}
								}
								
								@Override
								public void onFailure(final RennozoException ex) {
									finalValue.setFavorite(!isFavorite);
									updateFavoriteButton(finalValue, viewHolder.favoriteButton, cellView, true);
									if (activity != null) {
										activity.handleException(ex, true);
									}
								}
							});
						}
						
					}
				});
			}
			// The position is boxed so equals can compare it with the stored Integer tag; the
			// listener is replaced only when the row moves to a new position.
			Integer pos = position;
			if (!pos.equals(viewHolder.shopNowButton.getTag())) {
				viewHolder.shopNowButton.setTag(pos);
				viewHolder.shopNowButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int position = (Integer)v.getTag();
						// The range check guards against the list having shrunk since the bind,
						// e.g. after favorites were removed.
						if (activity != null && position >= 0 && position < getCount()) {
							RBSProduct product = getItem(position);
							if (activity != null && product != null && product.getMerchants() != null && product.getMerchants().size() > 0) {
								// Only the first merchant is used. Its record is loaded
								// asynchronously, and shopNow runs in the callback.
								final RBSProductComparison productComparison = product.getMerchants().get(0);
								RBPApplication.getInstance().getDatabaseManager().merchant(productComparison.getMerchantId(), new RBSBaseManager.Listener<RBSMerchant>() {
									
									@Override
									public void onSuccess(RBSMerchant results) {
										activity.shopNow(results, productComparison);
									}
									
									@Override
									public void onFailure(RennozoException ex) {
										activity.handleException(ex, true);
									}
								});
							}
						}
					}
				});
			}
			updateFavoriteButton(value, viewHolder.favoriteButton, cellView, false);
			
			// For a price of 20, a discount of 5, a discounted price of 15 and a cashback of 2.5,
			// this shows "$20.00", "(- $5.00)", "$15.00" and a cashback value of "2.5%".
			if (value.getMerchants() != null && value.getMerchants().size() > 0) {
				final RBSProductComparison comparison = value.getMerchants().get(0);
				viewHolder.priceText.setText("$" + priceFormatter.format(comparison.getPrice()));
				viewHolder.priceAdjustmentText.setText("(- $" + priceFormatter.format(comparison.getDiscount()) + ")");
				viewHolder.priceAdjustedText.setText("$" + priceFormatter.format(comparison.getDiscountedPrice()));
				
				String cashback = percentFormatter.format(comparison.getCashback()) + "%";
				Resources resources = getContext().getResources();
				// When the flag is true, only the cashback percent and the cashBack string are
				// shown and both adjusted-price fields are hidden. Otherwise the percent fills the
				// adjustmentText format and both fields are shown. Visibility is set in both
				// branches because rows are recycled.
				if (resources.getBoolean(R.bool.disableAfterCashbackMessaging)) {
					cashback = String.format("%s%% %s", percentFormatter.format(comparison.getCashback()), resources.getString(R.string.cashBack));
					viewHolder.adjustmentText.setText(cashback);
					viewHolder.priceAdjustedText.setVisibility(View.GONE);
					viewHolder.priceAdjustmentText.setVisibility(View.GONE);
				} else {
					viewHolder.adjustmentText.setText(resources.getString(R.string.adjustmentText, cashback));
					viewHolder.priceAdjustedText.setVisibility(View.VISIBLE);
					viewHolder.priceAdjustmentText.setVisibility(View.VISIBLE);
				}
				final String merchantId = comparison.getMerchantId();
				// The tag lets the asynchronous callback check that the row still shows this
				// merchant. If the row was rebound to another merchant in the meantime, the tags
				// differ and the late logo is dropped.
				viewHolder.merchantImageView.setTag(merchantId);
				RBPApplication.getInstance().getDatabaseManager().merchant(merchantId, new RBSBaseManager.Listener<RBSMerchant>() {
					
					@Override
					public void onSuccess(RBSMerchant results) {
						String tag = (String)viewHolder.merchantImageView.getTag();
						if (tag != null && tag.equals(merchantId) && results != null && viewHolder.merchantImageView != null) {
							viewHolder.merchantImageView.setImageUrl(results.getLogoURL(), imageLoader);
						}
					}

					@Override
					public void onFailure(RennozoException ex) {
						
					}
				});
			}
		} else {
			viewHolder.nameText.setText("");
			viewHolder.logoImageView.setImageUrl(null, imageLoader);
			viewHolder.priceText.setText("");
			viewHolder.priceAdjustedText.setText("");
			viewHolder.priceAdjustmentText.setText("");
			viewHolder.adjustmentText.setText("");
			viewHolder.merchantImageView.setImageUrl(null, imageLoader);
		}
		return v;
	}
	/**
	 * Sets the selected state, icon and color from the product's current favorite flag. In
	 * animated favorites mode, a non-favorite row that is not yet collapsed (bottom margin at 0 or
	 * more) starts a 500 collapse animation. notifyChange is true only after a click or a failed
	 * save, so that the list redraws in favorites mode.
	 */
	private void updateFavoriteButton(RBSProduct value, RBPTextView favoriteButton, View view, boolean notifyChange) {
		favoriteButton.setSelected(value.isFavorite());
		if (value.isFavorite()) {
			favoriteButton.setText(R.string.iconFavoriteFilled);
			favoriteButton.setTextColor(getContext().getResources().getColor(R.color.favorite_color));
		} else {
			favoriteButton.setText(R.string.iconFavorite);
			favoriteButton.setTextColor(getContext().getResources().getColor(android.R.color.black));
			if (displayingFavorites && animateCells) {
				LinearLayout productView = (LinearLayout)view.findViewById(R.id.productView);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)productView.getLayoutParams();
				
				if (layoutParams.bottomMargin >= 0) {
					RBPCollapseAnimation collapseAnimation = new RBPCollapseAnimation(productView, 500);
					productView.startAnimation(collapseAnimation);
				}
			}
		}
		if (displayingFavorites && notifyChange) {
			notifyDataSetChanged();
		}
	}
	
	/**
	 * One holder serves both layouts. A multi row fills only the name, logo, store count, price
	 * range and favorite controls, so the single-row fields are null there and must not be used on
	 * that path.
	 */
	private class ViewHolder {
		TextView nameText;
		NetworkImageView logoImageView;
		TextView priceText;
		TextView priceAdjustmentText;
		TextView priceAdjustedText;
		TextView adjustmentText;
		TextView merchantCountText;
		TextView priceRangeText;
		NetworkImageView merchantImageView;
		View favoriteControlsContainer;
		RBPTextView shareButton;
		RBPTextView favoriteButton;
		TextView shopNowButton;
	}
	
	
}
