/*
 * Shows a dialog-styled list of products whose IDs arrive in the launching intent. onResume loads
 * them through the merchant manager into the list that the adapter was built on. Tapping a row
 * opens the product comparison screen with that product object.
 */
package com.cyvofen.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.search.RBPProductsAdapter;

import java.util.ArrayList;
import java.util.List;

public class RBPProductListActivity extends RBPBaseDialogActivity {

	private static String EXTRA_PRODUCTIDS = "productIds";	
				
	/**
	 * Shared with the adapter from onCreate onward; filled in place by the load in onResume.
	 */
	private List<RBSProduct> products = new ArrayList<RBSProduct>();
	
	private ListView mainList;
	private RBPProductsAdapter productsAdapter;
	
	private List<String> productIds;
	
	public static Intent createStartActivityIntent(Context context, ArrayList<String> productIds) {
		Intent intent = new Intent(context.getApplicationContext(), RBPProductListActivity.class);
		intent.putExtra(EXTRA_PRODUCTIDS, productIds);
		return intent;
	}	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_productlist);
		
		// Null when the extra is absent, and handed unchanged to the products request.
		productIds = getIntent().getStringArrayListExtra(EXTRA_PRODUCTIDS);
		
		mainList = (ListView)findViewById(R.id.productsList);
		productsAdapter = new RBPProductsAdapter(this, R.id.percentCashbackText, products, false, false);
		mainList.setAdapter(productsAdapter);
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// The whole product is passed on, not just its ID, because the comparison screen
		    	// reads it as a serializable extra.
		    	RBSProduct value = (RBSProduct)mainList.getItemAtPosition(position);
				Intent intent = RBPProductComparisonActivity.createStartActivityIntent(RBPProductListActivity.this, value);
				startActivity(intent);
		    }
		});
    }
	
	protected void onResume() {	
		super.onResume();
				
		// Loads only while the list is empty, so once rows are shown a resume does not refetch
		// them.
		if (products == null || products.size() == 0) {
			RBPApplication.getInstance().getMerchantManager().products(productIds, new RBSBaseManager.Listener<List<RBSProduct>>() {
				public void onSuccess(List<RBSProduct> results) {
					products.clear();
					
					// A null result leaves the list empty after the clear; the adapter is notified
					// either way.
					if (results != null)
						products.addAll(results);

					productsAdapter.notifyDataSetChanged();
				}
				public void onFailure(RennozoException ex) {
					handleException(ex, false);					
				}			
			});
		}
	}
}
