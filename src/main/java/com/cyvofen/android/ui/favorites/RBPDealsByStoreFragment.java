/*
 * Lists merchants and opens the offers screen for the merchant that is tapped. On phones, a spacer
 * header sized to two action bars plus the tab strip is added before the adapter is set, and the
 * list is handed to the home fragment for scroll handling. onResume requests the first page when
 * the user is logged in or an application token exists and no merchants are loaded. Scrolling near
 * the end requests the next page from the latest response's links. Page keys block duplicate
 * requests and are removed on failure so the page can be retried.
 */
package com.cyvofen.android.ui.favorites;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPDealsByStoreFragment extends RBPBaseSupportFragment
{	
	private static int MERCHANT_PAGE_SIZE = 25;

	private View view;
	private RBPListView mainList;
	private RBPDealsByStoreAdapter storesAdapter;
	
	/**
	 * The adapter shares this list. A first-page response replaces its contents, and later pages
	 * are appended.
	 */
	private List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
	private RBSPagedResponse<List<RBSMerchant>> storesResponse = null;
	private Set<String> storesPages = new HashSet<String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.view = inflater.inflate(R.layout.fragment_dealsbystore, container, false);		
		this.mainList = (RBPListView) view.findViewById(R.id.mainList);
		this.storesAdapter = new RBPDealsByStoreAdapter(this.getActivity(), R.id.percentCashbackText, this.merchants);

		int actionBarHeight = (int) getResources().getDimension(R.dimen.actionbar_height);
		int tabHeight = (int) getResources().getDimension(R.dimen.tabindicator_height);
		// For example, an action bar height of 48 and a tab height of 40 give a header of 48 * 2 +
		// 40 = 136.
		int headerHeight = actionBarHeight * 2 + tabHeight;	

		// spacer so the first rows are not hidden behind the action bar and tabs
		LinearLayout viewHeader = new LinearLayout(this.getBaseSupportActivity());
		viewHeader.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeight);
		viewHeader.setLayoutParams(params);
		
		if (!this.getBaseSupportActivity().isTablet())
			this.mainList.addHeaderView(viewHeader, null, false);

		// On older platforms, header views must be added before setAdapter, so this order has to
		// be kept.
		this.mainList.setAdapter(this.storesAdapter);

		if ((this.getHomeFragment() != null) && (this.mainList instanceof RBPListView))
			this.getHomeFragment().setupScrollBehavior(this.mainList, null);

		this.mainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				RBSMerchant merchant = (RBSMerchant) mainList.getItemAtPosition(position);
				
				Intent intent = RBPDealsByStoreActivity.createStartActivityIntent(getActivity(), merchant);			
			    startActivity(intent);					
			}
		});	

		this.mainList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				int lastInScreen = firstVisibleItem + visibleItemCount;

				// The threshold is 5 rows (25 / 5). For example, 26 items with 3 shown from row 20
				// leaves 26 - 23 = 3, so the next page is requested.
				if (((totalItemCount - lastInScreen) < (MERCHANT_PAGE_SIZE / 5)) && (storesResponse != null) && (storesResponse.getLinks().get("rel=next") != null))
				{
					String url = storesResponse.getLinks().get("rel=next");

					retrieveMerchants(url);
				}
			}
		});		
				
		return view;
	}

	@Override
	public void onResume()  
	{
    	super.onResume();  
		
		// When there is neither a session nor an application token, nothing is loaded and the list
		// stays empty.
		if ((this.getBaseSupportActivity().getRBPApplication().getSessionManager().isLoggedIn() || (this.getBaseSupportActivity().getRBPApplication().getStoreManager().getApplicationToken() != null)) && ((this.merchants == null) || (this.merchants.size() == 0)))
			this.retrieveMerchants(null);
	}    
	
	private void retrieveMerchants(final String nextPageUrl)
	{
		final String key = nextPageUrl == null ? "page=1" : nextPageUrl;

		// each page is requested only once until it fails
		synchronized (this.storesPages)
		{
			if (this.storesPages.contains(key))
				return;

			this.storesPages.add(key);
		}

		this.showActivityProgress(true);

		RBPApplication.getInstance().getMerchantManager().merchants(0, MERCHANT_PAGE_SIZE, false, false, true, null, nextPageUrl, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>() 
		{
			@Override
			public void onSuccess(RBSPagedResponse<List<RBSMerchant>> pagedResponse) 
			{
				// The empty view is attached only after the first page answers, so the
				// no-favorites text does not appear while that page is loading.
				if (nextPageUrl == null)
				{
					View emptyView = RBPDealsByStoreFragment.this.view.findViewById(R.id.noFavoriteDealsText);
					mainList.setEmptyView(emptyView);
				}
				
				showActivityProgress(false);

				storesResponse = pagedResponse;
				// Clearing here means a reload of the first page replaces the rows instead of
				// duplicating them.
				if (nextPageUrl == null)
					merchants.clear();
				merchants.addAll(pagedResponse.getValue());

				storesAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(RennozoException exception) 
			{
				showActivityProgress(false);

				// Freeing the key lets the next scroll or resume request this page again.
				storesPages.remove(key);

				handleException(exception, false);
			}
		});
	}	
}
