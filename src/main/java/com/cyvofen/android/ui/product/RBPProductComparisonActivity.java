/*
 * Shows one product with its image, name, price range and a list of per-merchant price
 * comparisons, and lets the user favourite, share or read about it. The product comes in as a
 * serializable intent extra. Its merchant comparisons fill the adapter's list right away, and if
 * there are none, onResume fetches the full product and refills the list in place. Tapping a
 * comparison looks up its merchant and calls shopNow. Favouriting updates the button at once and
 * reverts on failure. onBackPressed returns the product ID and favourite state to the caller when
 * that state was changed.
 */
package com.cyvofen.android.ui.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.sdk.managers.product.RBSProductComparison;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.ui.home.RBPDetailInfoActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class RBPProductComparisonActivity extends RBPBaseDialogActivity {

	private static String EXTRA_PRODUCT = "product";

	/**
	 * Always two decimals, so a minimum of 5 and a maximum of 12.5 appear as "$5.00 - $12.50".
	 */
	private static DecimalFormat priceFormatter = new DecimalFormat("0.00");
			
	/**
	 * Replaced by the product's own merchant list in onCreate before the adapter is built, so the
	 * adapter ends up reading whichever list this holds at that moment.
	 */
	private List<RBSProductComparison> comparisons = new ArrayList<RBSProductComparison>();
	
	private ListView productComparisonsList;
	private RBPProductComparisonsAdapter productComparisonsAdapter;
	
	private RBSProduct product;
	
	/**
	 * Set on any favourite toggle and never cleared, so onBackPressed reports the product's
	 * current favourite state even when a failed request rolled it back.
	 */
	private boolean favoriteChanged = false;
	
	public static Intent createStartActivityIntent(Context context, RBSProduct product) {
		Intent intent = new Intent(context.getApplicationContext(), RBPProductComparisonActivity.class);
		intent.putExtra(EXTRA_PRODUCT, product);
		return intent;
	}
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productcomparison);
		
		// Null when started without the extra; the header fields and favourite button are then
		// left unset.
		product = (RBSProduct)getIntent().getSerializableExtra(EXTRA_PRODUCT);
		if (product != null && product.getMerchants() != null)
			comparisons = product.getMerchants();
		
		productComparisonsList = (ListView)findViewById(R.id.comparisonsList);
		productComparisonsAdapter = new RBPProductComparisonsAdapter(this, R.id.priceText, comparisons);
		productComparisonsList.setAdapter(productComparisonsAdapter);
		
		productComparisonsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		    	final RBSProductComparison productComparison = (RBSProductComparison)productComparisonsList.getItemAtPosition(position);
		    	// The row holds only a merchant ID, so the full merchant is fetched before shopNow
		    	// can run.
		    	getRBPApplication().getDatabaseManager().merchant(productComparison.getMerchantId(), new RBSBaseManager.Listener<RBSMerchant>() {

					public void onSuccess(RBSMerchant results) {
						shopNow(results, productComparison);
					}
					public void onFailure(RennozoException ex) {
						handleException(ex, true);
					}	    	
		    	});				
		    }
		});

		if (product != null) {
			NetworkImageView productImageView = (NetworkImageView)findViewById(R.id.productImageView);
			TextView nameText = (TextView)findViewById(R.id.nameText);
			TextView priceRangeText = (TextView)findViewById(R.id.priceRangeText);
			
			productImageView.setImageUrl(product.getImageUrl(), getRBPApplication().getHttpManager().getImageLoader());
			nameText.setText(product.getName());
			// Uses the same two-decimal format, e.g. a range of 19.9 to 24 becomes "$19.90 -
			// $24.00".
			priceRangeText.setText(String.format("$%s - $%s", priceFormatter.format(product.getPriceMin()), priceFormatter.format(product.getPriceMax())));
			
			RBPTextView favoriteButton = (RBPTextView)findViewById(R.id.favoriteButton);
			updateFavoriteButton(product, favoriteButton);
		}
    }
	
	protected void onResume() {
		super.onResume();

		// Fetching only when the product has no merchant comparisons avoids a request when the
		// passed-in product already carries them.
		if (product != null && (product.getMerchants() == null || product.getMerchants().size() == 0)) {
			showActivityProgress(true);		
			getRBPApplication().getMerchantManager().product(product.getId(), new RBSBaseManager.Listener<RBSProduct>() {
	
				public void onSuccess(RBSProduct result) {
					showActivityProgress(false);
					
					if (result != null) {
						// A null result keeps the passed-in product, so the header values stay as
						// they were.
						product = result;
					}
					// Cleared and refilled rather than reassigned, because the adapter still holds
					// this list object.
					comparisons.clear();
					if (product.getMerchants() != null) {
						comparisons.addAll(product.getMerchants());
					}
					productComparisonsAdapter.notifyDataSetChanged();
				}
	
				public void onFailure(RennozoException e) {
					showActivityProgress(false);
					handleException(e, false);
				}			
			});
		}
	}
	
	/**
	 * Always returns RESULT_OK; the id and isFavorite extras are added only when a toggle
	 * happened, so a caller can detect changes by their presence.
	 */
	public void onBackPressed() {
		Intent intent = new Intent();
		
		if (favoriteChanged) {
			intent.putExtra("id", product.getId());
			intent.putExtra("isFavorite", product.isFavorite());
		}
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	public void backClicked(View view) {
		onBackPressed();
	}
	
	public void shareClicked(View view) {
		share(product, "Product Comparison");
	}
	
	public void favoriteClicked(View view) {
		final RBPTextView favoriteButton = (RBPTextView)view;
		final boolean isFavorite = !product.isFavorite();
		// Optimistic update: the model and button flip before the request, so the UI responds at
		// once.
		product.setFavorite(isFavorite);
		updateFavoriteButton(product, favoriteButton);
		
		favoriteChanged = true;
		
		favorite(product, isFavorite, new RBSBaseManager.Listener<Void>() {
			
			public void onSuccess(Void results) {
			}
			
			public void onFailure(RennozoException ex) {
				// On failure the flag is flipped back and the button redrawn, so the screen
				// matches the state the request left behind.
				product.setFavorite(!isFavorite);
				updateFavoriteButton(product, favoriteButton);				
				handleException(ex, true);
			}
		});
	}
	
	public void aboutClicked(View view) {
		Intent intent = RBPDetailInfoActivity.createStartActivityIntent(RBPProductComparisonActivity.this, product.getName(), product.getDescription());
		startActivity(intent);		
	}
	
	/**
	 * The selected state and the icon text both follow isFavorite, so the button's look and glyph
	 * stay in step.
	 */
	private void updateFavoriteButton(RBSProduct value, RBPTextView favoriteButton) {
		favoriteButton.setSelected(value.isFavorite());
		
		if (value.isFavorite())
			favoriteButton.setText(R.string.iconFavoriteFilled);
		else
			favoriteButton.setText(R.string.iconFavorite);
	}
}
