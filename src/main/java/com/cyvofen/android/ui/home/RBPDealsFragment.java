/*
 * Shows a paged list of offers, either all deals or, when the favorites argument is set, only the
 * user's favorites. onCreateView reads that mode, builds the list and the adapter over the shared
 * offers list, and adds click and scroll listeners. retrieveOffers loads the first page or the
 * page named by the previous response's next link, and dealsPages stops the same page being
 * requested twice. onLoginChange resets or refreshes the favorite flag on each loaded offer.
 */
package com.cyvofen.android.ui.home;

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
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPCollectionViewScrolling;
import com.cyvofen.android.ui.controls.RBPListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * CyvoFen Deals Fragment.
 * 
 */
public class RBPDealsFragment extends RBPBaseSupportFragment {

	/**
	 * Argument key for a boolean; true switches this fragment to favorites mode.
	 */
	public static String ARGUMENT_FAVORITES = "favorites";

	/**
	 * Number of offers requested per page; it also sets the scroll threshold for loading the next
	 * page.
	 */
	private static int DEALS_PAGE_SIZE = 25;

	private List<RBSOffer> offers = new ArrayList<RBSOffer>();
	private RBPFeaturedDealsAdapter dealsAdapter;
	private AbsListView mainList;
	private View view;
	private boolean showingFavorites;
	/**
	 * Holds the latest page response; its next link is what the scroll listener follows.
	 */
	private RBSPagedResponse<List<RBSOffer>> dealsResponse = null;
	/**
	 * Keys of pages already requested, using "page=1" for the first page and the next-page URL for
	 * the rest.
	 */
	private Set<String> dealsPages = new HashSet<String>();

	public RBPDealsFragment() {
		super();
		showingFavorites = false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_deals, container, false);
		// Read here, as a restored fragment gets its arguments back without a setArguments call.
		if (getArguments() != null) {
			showingFavorites = getArguments().getBoolean(ARGUMENT_FAVORITES, showingFavorites);
		}

		mainList = (AbsListView) view.findViewById(R.id.dealsList);

		// Row animation is turned on only for the custom list type.
		boolean animateCells = (mainList instanceof RBPListView);
		dealsAdapter = new RBPFeaturedDealsAdapter(getActivity(),
				R.id.nameText, offers, showingFavorites, animateCells);

		int ACTION_BAR_HEIGHT = (int) getResources().getDimension(R.dimen.actionbar_height);
		int TAB_INDICATOR_HEIGHT = (int) getResources().getDimension(R.dimen.tabindicator_height);
		int HEADER_HEIGHT = ACTION_BAR_HEIGHT*2 + TAB_INDICATOR_HEIGHT;

		// Put padding on header to get the action bar overlay effect
		LinearLayout viewHeader = new LinearLayout(getBaseSupportActivity());
		viewHeader.setOrientation(LinearLayout.HORIZONTAL);
		AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, HEADER_HEIGHT);
		viewHeader.setLayoutParams(lp);

		if (mainList instanceof RBPListView) {
			RBPListView listView = (RBPListView) mainList;
			listView.addHeaderView(viewHeader, null, false);			
		}

		mainList.setAdapter(dealsAdapter);

		if (getHomeFragment() != null) {
			if (mainList instanceof RBPListView) {
				getHomeFragment().setupScrollBehavior((RBPCollectionViewScrolling) mainList, null);
			}
		}

		mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				final RBSOffer offer = (RBSOffer) mainList
						.getItemAtPosition(position);

				// The offer's merchant is fetched first because shopNow needs both the merchant
				// and the offer.
				RBPDealsFragment.this
						.getBaseSupportActivity()
						.getRBPApplication()
						.getDatabaseManager()
						.merchant(offer.getMerchantId(),
								new RBSBaseManager.Listener<RBSMerchant>() {

									@Override
									public void onSuccess(RBSMerchant results) {
										RBPDealsFragment.this
												.getBaseSupportActivity()
												.shopNow(results, offer);
									}

									@Override
									public void onFailure(RennozoException ex) {
										handleException(ex, true);
									}
								});
			}
		});

		mainList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				int lastVisibleItem = firstVisibleItem + visibleItemCount;

				// The next page loads when fewer than 25 / 5 = 5 rows remain below the visible
				// ones. For example, 26 total rows with rows 18 to 21 visible gives last = 22, and
				// 26 - 22 = 4 < 5, so the load fires. Repeated scroll events are absorbed by
				// dealsPages.
				if (totalItemCount - lastVisibleItem < (DEALS_PAGE_SIZE / 5)
						&& dealsResponse != null
						&& dealsResponse.getLinks().get("rel=next") != null) {
					String url = dealsResponse.getLinks().get("rel=next");
					retrieveOffers(url);
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!showingFavorites
				|| getStoreManager().getUserToken() != null) {
			if (offers == null || offers.size()==0) {
				retrieveOffers(null);
			}
		}
	}

	/**
	 * Called when login state changes. With no token every loaded offer is unflagged; with a token
	 * up to 200 offers are requested with both flags true, and their ids set the flags. A failed
	 * request leaves the flags unchanged.
	 */
	public void onLoginChange() {
		if (RBPApplication.getInstance().getStoreManager()
				.getUserToken() == null) {
			// Clear favorites
			clearFavorites();
		} else {
			// Retrieve favorites
			RBPApplication
					.getInstance()
					.getMerchantManager()
					.offers(0, 200, true, true, null, null,
							new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() {

								@Override
								public void onSuccess(
										RBSPagedResponse<List<RBSOffer>> results) {
									updateFavoriteFlags(results.getValue());
								}

								@Override
								public void onFailure(RennozoException ex) {
								}
							});
		}
	}

	private void clearFavorites() {
		for (RBSOffer offer : offers) {
			offer.setFavorite(false);
		}

		dealsAdapter.notifyDataSetChanged();
	}

	private void updateFavoriteFlags(List<RBSOffer> favoritedOffers) {
		// The ids go into a set so that each loaded offer is checked in constant time.
		Set<String> favoritedIds = new HashSet<String>();

		Iterator<RBSOffer> iterator = favoritedOffers.iterator();
		while (iterator.hasNext()) {
			RBSOffer favoritedOffer = iterator.next();
			favoritedIds.add(favoritedOffer.getId());
		}

		iterator = offers.iterator();
		while (iterator.hasNext()) {
			RBSOffer offer = iterator.next();
			// Every loaded offer is set explicitly, so an offer missing from the fetched list is
			// cleared even if it was flagged before.
			if (favoritedIds.contains(offer.getId())) {
				offer.setFavorite(true);
			} else {
				offer.setFavorite(false);
			}
		}

		dealsAdapter.notifyDataSetChanged();
	}

	protected void retrieveOffers(final String nextPageUrl) {
		// A null URL means the first page, which gets a fixed key so it is deduplicated like the
		// other pages.
		String key = nextPageUrl;
		if (key == null) {
			// First page
			key = "page=1";
		}

		// Checking and adding under one lock means only the first caller for a key goes on to make
		// the request.
		synchronized (dealsPages) {
			if (dealsPages.contains(key)) {
				// Already retrieved
				return;
			}

			dealsPages.add(key);
		}

		if (showingFavorites) {
			showActivityProgress(true);
		}

		final String pageKey = key;

		RBPApplication
				.getInstance()
				.getMerchantManager()
				.offers(
						0,
						DEALS_PAGE_SIZE,
						(!showingFavorites),
						showingFavorites,
						null, nextPageUrl,
						new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() {

							@Override
							public void onSuccess(
									RBSPagedResponse<List<RBSOffer>> results) {

								// The empty-view text is attached only after the first favorites
								// page arrives, so it does not show while that first load is still
								// pending.
								if (showingFavorites && nextPageUrl == null) {
									// First page of favorites
									View emptyView = view
											.findViewById(R.id.noFavoriteDealsText);
									mainList.setEmptyView(emptyView);
								}

								showActivityProgress(false);
								// Replacing the stored response moves the next link forward one
								// page for the scroll listener.
								dealsResponse = results;
								// Pages are appended in the order their responses arrive.
								offers.addAll(results.getValue());
								dealsAdapter.notifyDataSetChanged();
							}

							@Override
							public void onFailure(RennozoException ex) {
								showActivityProgress(false);
								handleException(ex, false);

								// The key is removed on failure so that a later scroll or resume
								// can request the same page again.
								dealsPages.remove(pageKey);
							}
						});
	}

}
