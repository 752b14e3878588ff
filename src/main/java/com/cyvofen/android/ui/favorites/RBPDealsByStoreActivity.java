/*
 * Shows a merchant's offers in a dialog-style screen and loads them page by page. The merchant
 * arrives as a serializable intent extra set by createStartActivityIntent. onResume loads the
 * first page while the list is empty, and scrolling near the end follows the next link of the
 * latest response. Each page key is recorded before its request, so repeated scroll events do not
 * fetch it twice, and a failed page's key is removed so it can be retried. Opening an offer
 * requires a user token.
 */
package com.cyvofen.android.ui.favorites;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.merchant.RBPDealsAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPDealsByStoreActivity extends RBPBaseDialogActivity 
{
	private static String EXTRA_MERCHANT = "merchant";

	private static int DEALS_PAGE_SIZE = 25;

	private ListView dealsList;
	private RBPDealsAdapter dealsAdapter;
	private RBSMerchant merchant;
	
	/**
	 * The adapter shares this list. Pages are appended to it, so the adapter must be notified
	 * after every change.
	 */
	private List<RBSOffer> offers = new ArrayList<RBSOffer>();
	private RBSPagedResponse<List<RBSOffer>> dealsResponse = null;
	/**
	 * Holds the keys of pages already requested: "page=1" for the first page, otherwise the
	 * next-page URL.
	 */
	private Set<String> dealsPages = new HashSet<String>();

	public static Intent createStartActivityIntent(Context context, RBSMerchant merchant)
	{
		Intent intent = new Intent(context.getApplicationContext(), RBPDealsByStoreActivity.class);
		intent.putExtra(RBPDealsByStoreActivity.EXTRA_MERCHANT, merchant);

		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_dealsbystore);

		// If the extra is missing, merchant is null and setting the title at the end of onCreate
		// fails.
		merchant = (RBSMerchant) this.getIntent().getSerializableExtra(EXTRA_MERCHANT);
		
		this.dealsAdapter = new RBPDealsAdapter(this, R.id.nameText, offers, merchant);

		this.dealsList = (ListView)this.findViewById(R.id.dealsList);
		this.dealsList.setAdapter(this.dealsAdapter);
		this.dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Without a user token, a not-authorized error is shown and the offer is not
				// opened.
				if (getRBPApplication().getStoreManager().getUserToken() == null)
				{
					handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.NotAuthorized.getCode()), true);
					return;
				}
				
				RBSOffer offer = (RBSOffer) dealsList.getItemAtPosition(position);				
				
        		shopNow(merchant, offer);
			}
		});
		
		this.dealsList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				int lastInScreen = firstVisibleItem + visibleItemCount;
				
				// Loads more when fewer than 5 rows (25 / 5) remain below the screen. For example,
				// 25 items with 3 shown from row 18 leaves 25 - 21 = 4, so the next page is
				// requested.
				if (((totalItemCount - lastInScreen) < (DEALS_PAGE_SIZE / 5)) && (dealsResponse != null) && (dealsResponse.getLinks().get("rel=next") != null))
				{
					String url = dealsResponse.getLinks().get("rel=next");
					
					retrieveOffers(url);
				}
			}			
		});
		
		TextView titleText = (TextView)this.findViewById(R.id.titleText);
		titleText.setText(merchant.getName());		
	}
		
	@Override
	protected void onResume() 
	{
		super.onResume();

		// Only the first page is requested here, and only while nothing is loaded, so returning to
		// the screen keeps the pages already shown.
		if ((offers == null) || (offers.size() == 0))
			retrieveOffers(null);
	}

	public void dealsCloseClicked(View view)
	{
		this.finish();
	}	

	private void retrieveOffers(final String nextPageUrl)
	{
		final String key = nextPageUrl == null ? "page=1" : nextPageUrl;

		// each page is requested only once until it fails
		synchronized (this.dealsPages)
		{
			if (this.dealsPages.contains(key))
				return;

			this.dealsPages.add(key);
		}

		this.showActivityProgress(true);

		getRBPApplication().getMerchantManager().offers(0, DEALS_PAGE_SIZE, false, true, this.merchant.getId(), nextPageUrl, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() 
		{
			@Override
			public void onSuccess(RBSPagedResponse<List<RBSOffer>> pagedResponse) 
			{
				showActivityProgress(false);

				dealsResponse = pagedResponse;
				// Each page is appended without clearing, so offers accumulate in the order the
				// pages arrive.
				offers.addAll(pagedResponse.getValue());

				dealsAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(RennozoException exception) 
			{
				showActivityProgress(false);

				handleException(exception, false);

				// Freeing the key lets a later scroll request this page again.
				dealsPages.remove(key);
			}
		});
	}	
}
