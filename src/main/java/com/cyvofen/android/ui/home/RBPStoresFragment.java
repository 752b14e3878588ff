/*
 * Shows a scrolling list of merchants, loaded page by page from the merchant manager: either all
 * stores or, when the favorites argument is set, only the user's favorites. onCreateView builds
 * the adapter over the shared merchants list and wires item clicks and a scroll listener that
 * loads more rows. onResume and onTokenRefreshed start the first page once a token exists, and
 * each later page follows the next link of the latest response. storesPages records the pages
 * already requested so none is fetched twice. In the all-stores mode, a separate request for up to
 * 200 favorites sets the favorite flag on loaded merchants.
 */
package com.cyvofen.android.ui.home;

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
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantManager;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPCollectionViewScrolling;
import com.cyvofen.android.ui.controls.RBPListView;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPStoresFragment extends RBPBaseSupportFragment
{
	/**
	 * Also sets the prefetch threshold: coming within 25 / 5 = 5 rows of the end asks for the next
	 * page.
	 */
	private static int MERCHANT_PAGE_SIZE = 25;
	public static String ARGUMENT_FAVORITES = "favorites";
	
	private View view;
	private List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
	private AbsListView mainList;
	private RBPFeaturedStoresAdapter storesAdapter;
	/**
	 * Latest page response; its next link drives the next fetch, and null means no page has
	 * arrived yet.
	 */
	private RBSPagedResponse<List<RBSMerchant>> storesResponse = null;
	/**
	 * Keys of pages requested or loaded: "page=1" for the first page, otherwise the next-page URL.
	 * A key is removed again only when its request fails.
	 */
	private Set<String> storesPages = new HashSet<String>();
	private boolean showingFavorites = false;
	/**
	 * Set when a favorites request starts and cleared if it fails, so shouldFetchFavorites does
	 * not start another after one has begun or succeeded.
	 */
	private boolean favoritesFetched = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		view = inflater.inflate(R.layout.fragment_storesfeatured, container, false);
		// Read here, as a restored fragment gets its arguments back without a setArguments call.
		if (getArguments() != null)
		{
			showingFavorites = getArguments().getBoolean(ARGUMENT_FAVORITES, showingFavorites);
		}
		mainList = (AbsListView)view.findViewById(R.id.mainList);
		// Built over the same merchants list that retrieveMerchants appends to, so
		// notifyDataSetChanged is enough to show new pages.
		storesAdapter = new RBPFeaturedStoresAdapter(getActivity(), R.id.percentCashbackText, merchants, showingFavorites, mainList instanceof RBPListView);

		int height = (int) getResources().getDimension(R.dimen.actionbar_height);
		int height_tab = (int) getResources().getDimension(R.dimen.tabindicator_height);

		LinearLayout viewHeader = new LinearLayout(getBaseSupportActivity());
		viewHeader.setOrientation(LinearLayout.HORIZONTAL);
		// Spacer header height is two action-bar heights plus one tab-indicator height; it is
		// added only to an RBPListView and is not selectable.
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (height * 2) + height_tab);
		viewHeader.setLayoutParams(lp);
		if (mainList instanceof RBPListView)
		{
			((RBPListView)mainList).addHeaderView(viewHeader, null, false);
		}
		
		mainList.setAdapter(storesAdapter);
		
		if (getHomeFragment() != null && mainList instanceof RBPListView)
			getHomeFragment().setupScrollBehavior((RBPCollectionViewScrolling)mainList, null);
		
		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
            	// Reads the item through the list rather than the adapter, so the position already
            	// accounts for the header row.
            	RBSMerchant merchant = (RBSMerchant)mainList.getItemAtPosition(position);
            	Intent intent = RBPMerchantActivity.createStartActivityIntent(getActivity(), merchant);
			    startActivity(intent);
            }
		});

		mainList.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Example: 30 items, first visible 20, 6 visible gives lastItem 26 and 4
				// remaining, under the threshold of 5, so the next page is requested. This runs on
				// every scroll callback; repeated calls for the same URL are dropped by the
				// storesPages check in retrieveMerchants.
				int lastItem = firstVisibleItem + visibleItemCount;
				if((totalItemCount - lastItem) < MERCHANT_PAGE_SIZE / 5)
				{
					if (storesResponse != null && storesResponse.getLinks().get("rel=next") != null)
					{
						String url = storesResponse.getLinks().get("rel=next");
						retrieveMerchants(url);
					}
				}
			}
		});

		return view;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		RBPApplication application = RBPApplication.getInstance();
		
		// Make sure we're logged in if showing favorites.
		if (showingFavorites && this.getStoreManager().getUserToken() == null)
		{
			return;
		}
		
		// Need either a logged-in session or an application token.
		if (!application.getSessionManager().isLoggedIn() && application.getStoreManager().getApplicationToken() == null)
		{
			return;
		}
		
		// Only an empty list triggers the first-page load, and clearing storesPages lets "page=1"
		// be requested again. A list that is already loaded may still need its favorite flags.
		if (merchants == null || merchants.size() == 0)
		{
			storesPages.clear();
			retrieveMerchants(null);
		}
		else if (shouldFetchFavorites())
		{
			fetchFavorites();
		}
	}
	
	@Override
	public void onTokenRefreshed()
	{
		// Loads the first page once a token arrives if the list is still empty; a loaded list is
		// left as is.
		if (merchants == null || merchants.size() == 0)
		{
			storesPages.clear();
			retrieveMerchants(null);			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean shouldFetchFavorites()
	{
		// Favorite flags are needed only in the all-stores mode, only once, and only for a
		// logged-in user.
		if (showingFavorites || favoritesFetched)
			return false;
		
		if (RBPApplication.getInstance().getStoreManager().getUserToken() == null)
			return false;
		
		return true;
	}
	
	/**
	 * On logout every flag is cleared locally; on login the favorites are fetched again, whatever
	 * favoritesFetched holds.
	 */
	public void onLoginChange()
	{
		if (RBPApplication.getInstance().getStoreManager().getUserToken() == null)
		{
			clearFavorites();
		}
		else
		{
			fetchFavorites();
		}
	}
	
	private void fetchFavorites()
	{
		// Set before the request so a resume while it is pending does not start another; reset on
		// failure so the next resume retries.
		favoritesFetched = true;
		
		RBPApplication.getInstance().getMerchantManager().merchants(0, 200, true, true, false, null, null, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>()
		{
			@Override
			public void onSuccess(RBSPagedResponse<List<RBSMerchant>> results)
			{
				updateFavoriteFlags(results.getValue());
			}

			@Override
			public void onFailure(RennozoException ex)
			{
				favoritesFetched = false;
			}
		});
	}
	
	private void clearFavorites()
	{
		for(RBSMerchant merchant : merchants)
		{
			merchant.setFavorite(false);
		}
		
		storesAdapter.notifyDataSetChanged();
	}
	
	private void updateFavoriteFlags(List<RBSMerchant> favoritedMerchants)
	{
		// A set of ids makes each lookup constant time. Merchants not in the result are explicitly
		// unflagged, so flags left from an earlier fetch are cleared.
		Set<String> favoritedIds = new HashSet<String>();
		for(RBSMerchant favoritedMerchant : favoritedMerchants)
		{
			favoritedIds.add(favoritedMerchant.getId());
		}
		
		for(RBSMerchant merchant : merchants)
		{
			if (favoritedIds.contains(merchant.getId()))
			{
				merchant.setFavorite(true);
			}
			else
			{
				merchant.setFavorite(false);				
			}
		}

		storesAdapter.notifyDataSetChanged();
	}

	private void retrieveMerchants(final String nextPageUrl)
	{
		// The first page uses the fixed key "page=1", later pages their next-page URL.
		String key = "page=1";
		if (nextPageUrl != null)
		{
			key = nextPageUrl;
		}

		// Check and add happen under one lock, so two callers cannot both claim the same key.
		synchronized (storesPages)
		{
			if (storesPages.contains(key))
			{
				return;
			}
			storesPages.add(key);
		}

		if (showingFavorites)
			showActivityProgress(true);

		RBSMerchantManager merchantManager = RBPApplication.getInstance().getMerchantManager();
		final String pageKey = key;
		merchantManager.merchants(0, MERCHANT_PAGE_SIZE, !showingFavorites, showingFavorites, false, null, nextPageUrl, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>()
		{
			@Override
			public void onSuccess(RBSPagedResponse<List<RBSMerchant>> results)
			{
				// Set empty text.
				if (showingFavorites && nextPageUrl == null)
				{
					View emptyView = view.findViewById(R.id.noFavoriteMerchantsText);
					mainList.setEmptyView(emptyView);
				}

				showActivityProgress(false);
				// Keeps the newest response so the scroll listener follows its next link; results
				// are appended and never replace earlier pages.
				storesResponse = results;

				merchants.addAll(results.getValue());
				storesAdapter.notifyDataSetChanged();
			}

			@Override
			public void onFailure(RennozoException ex)
			{
				showActivityProgress(false);
				// Forgets the key so the same page can be requested again by a later scroll or
				// resume.
				storesPages.remove(pageKey);
				handleException(ex, false);
			}
		});
	}
}
