/*
 * Shows a dialog-styled list of offers whose IDs arrive in the launching intent, loaded through
 * the merchant manager on resume into a list the adapter shares. Tapping an offer first requires a
 * user token from the store manager. Without one, a NotAuthorized exception is built and handed to
 * handleException. With one, the offer's merchant is looked up and passed with the offer to
 * shopNow.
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
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.home.RBPFeaturedDealsAdapter;

import java.util.ArrayList;
import java.util.List;

public class RBPOfferListActivity extends RBPBaseDialogActivity {

	private static String EXTRA_OFFERIDS = "offerIds";	
				
	/**
	 * The adapter reads this exact list object, so updates go through clear and addAll rather than
	 * reassignment.
	 */
	private List<RBSOffer> deals = new ArrayList<RBSOffer>();
	
	private ListView mainList;
	private RBPFeaturedDealsAdapter dealsAdapter;
	
	private List<String> offerIds;
	
	public static Intent createStartActivityIntent(Context context, ArrayList<String> offerIds) {
		Intent intent = new Intent(context.getApplicationContext(), RBPOfferListActivity.class);
		intent.putExtra(EXTRA_OFFERIDS, offerIds);
		return intent;
	}	
	
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offerlist);
		
		// Null when the extra is missing; it is passed as is to the offers request in onResume.
		offerIds = getIntent().getStringArrayListExtra(EXTRA_OFFERIDS);
		
		mainList = (ListView)findViewById(R.id.dealsList);
		dealsAdapter = new RBPFeaturedDealsAdapter(this, R.id.nameText, deals, false, false);
		mainList.setAdapter(dealsAdapter);
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		    	// The login check runs on every tap, before any lookup, so a signed-out user never
		    	// reaches the merchant request or shopNow.
		    	if (getRBPApplication().getStoreManager().getUserToken() == null)
		    		handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()), true);
		    	else {
			    	final RBSOffer offer = (RBSOffer)mainList.getItemAtPosition(position);
			    	// shopNow needs the full merchant and not only the offer's merchant ID, so it
			    	// runs only once this lookup succeeds.
			    	getRBPApplication().getDatabaseManager().merchant(offer.getMerchantId(), new RBSBaseManager.Listener<RBSMerchant>() {		
						public void onSuccess(RBSMerchant results) {
							shopNow(results, offer);
						}
						public void onFailure(RennozoException ex) {
							handleException(ex, true);					
						}
					});
		    	}
		    }
		});
    }
	
	protected void onResume() {	
		super.onResume();
				
		// Fetches only while the list is empty, so a resume after a non-empty load keeps the
		// current rows.
		if (deals == null || deals.size() == 0) {
			RBPApplication.getInstance().getMerchantManager().offers(offerIds, new RBSBaseManager.Listener<List<RBSOffer>>() {
				public void onSuccess(List<RBSOffer> results) {
					deals.clear();
					
					// A null result leaves the list empty, yet the adapter is still notified so
					// the cleared rows disappear.
					if (results != null)
						deals.addAll(results);

					dealsAdapter.notifyDataSetChanged();
				}
				public void onFailure(RennozoException ex) {
					handleException(ex, false);					
				}			
			});
		}
	}
}
