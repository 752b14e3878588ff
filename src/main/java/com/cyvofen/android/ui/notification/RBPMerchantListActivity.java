/*
 * Shows a dialog-styled list of stores for a set of merchant IDs passed in the launching intent,
 * titled either as nearby stores or as stores depending on a boolean flag.
 * createStartActivityIntent packs the IDs and the flag. onCreate unpacks them, binds an adapter to
 * the shared merchants list and sends taps to the merchant screen. onResume loads the merchants
 * through the database manager into that same list and then tells the adapter to redraw.
 */
package com.cyvofen.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.home.RBPStoresAdapter;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;

import java.util.ArrayList;
import java.util.List;

public class RBPMerchantListActivity extends RBPBaseDialogActivity {

	private static String EXTRA_MERCHANTIDS = "merchantIds";
	private static String EXTRA_LOCATIONFLAG = "locationFlag";
	
	/**
	 * Backing list handed to the adapter in onCreate; loads change it in place with clear and
	 * addAll, so the adapter keeps reading the same object.
	 */
	private List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
	
	private ListView mainList;
	private RBPStoresAdapter storesAdapter;
	
	private List<String> merchantIds;
	private boolean locationFlag = false;
	
	/**
	 * onCreate reads both extras back under the same keys, and the flag falls back to false there
	 * if it is absent.
	 */
	public static Intent createStartActivityIntent(Context context, ArrayList<String> merchantIds, boolean isLocationNotification) {
		Intent intent = new Intent(context.getApplicationContext(), RBPMerchantListActivity.class);
		intent.putExtra(EXTRA_MERCHANTIDS, merchantIds);
		intent.putExtra(EXTRA_LOCATIONFLAG, isLocationNotification);
		return intent;
	}	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merchantlist);
		
		// Null if the activity was started without this extra; it is handed unchanged to the
		// database lookup in onResume.
		merchantIds = getIntent().getStringArrayListExtra(EXTRA_MERCHANTIDS);
		locationFlag = getIntent().getBooleanExtra(EXTRA_LOCATIONFLAG, false);
		
		mainList = (ListView)findViewById(R.id.storesList);
		storesAdapter = new RBPStoresAdapter(this, R.id.percentCashbackText, merchants, false, R.layout.item_store);
		mainList.setAdapter(storesAdapter);
		
		TextView titleText = (TextView)findViewById(R.id.titleText);
		// The flag only picks the title; the list contents are the same either way.
		if (locationFlag)
			titleText.setText(R.string.nearbyStores);
		else
			titleText.setText(R.string.stores);		
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	RBSMerchant value = (RBSMerchant)mainList.getItemAtPosition(position);
				Intent intent = RBPMerchantActivity.createStartActivityIntent(RBPMerchantListActivity.this, value);
				startActivity(intent);
		    }
		});
    }
	
	protected void onResume() {
		super.onResume();		
				
		// The lookup runs only while the list is empty, so coming back to this screen after a
		// non-empty load does not fetch again, while an empty result is retried on each resume.
		if (merchants == null || merchants.size() == 0) {
			RBPApplication.getInstance().getDatabaseManager().merchants(merchantIds, new RBSBaseManager.Listener<List<RBSMerchant>>() {
				public void onSuccess(List<RBSMerchant> results) {
					// Clearing first makes a repeated callback replace the list instead of
					// appending duplicates.
					merchants.clear();
					merchants.addAll(results);
					storesAdapter.notifyDataSetChanged();
				}
	
				public void onFailure(RennozoException ex) {
					handleException(ex, false);					
				}			
			});
		}
	}
}
