/*
 * Shows the user's favorite products in a list that loads more pages as the user nears the bottom,
 * and opens a comparison screen when a row is tapped. onResume asks for the first page once a user
 * token exists and the list is empty. After that, the scroll listener follows the "rel=next" link
 * of the last response kept in productsResponse. retrieveProducts guards each page with a key in
 * productsPages, so a page is requested once unless it fails. onSuccess appends the results to the
 * shared products list that backs the adapter.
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
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPCollectionViewScrolling;
import com.cyvofen.android.ui.controls.RBPListView;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.search.RBPProductsAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
  Provides products for the favorites view.
 */
public class RBPProductsFragment extends RBPBaseSupportFragment
{
    /**
     * Rows per request; this value also sets the prefetch threshold in onScroll, which is 25 / 5 =
     * 5 rows.
     */
    private static int PRODUCT_PAGE_SIZE = 25;
    
    private AbsListView mainList;
    private List<RBSProduct> products = new ArrayList<RBSProduct>();
    private RBPProductsAdapter productsAdapter;
    /**
     * The last page response received; its links supply the next-page URL, and while it is null
     * scrolling loads nothing.
     */
    private RBSPagedResponse<List<RBSProduct>> productsResponse = null;
    /**
     * Keys of pages already requested: "page=1" for the first page, otherwise the next-page URL.
     * A key is released when its request fails, so the page can be asked for again.
     */
    private Set<String> productsPages = new HashSet<String>();
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_products, container, false);

        mainList = (AbsListView)view.findViewById(R.id.mainList);
        // Cell animation is turned on only for RBPListView, the same subclass that gets the header
        // and the scroll behavior below.
        boolean animateCells = mainList instanceof RBPListView;
        productsAdapter = new RBPProductsAdapter(getActivity(), R.id.percentCashbackText, products, true, animateCells);

        // add an empty header view to account for the tab bar and search bar layout
        int barHeight = (int)getResources().getDimension(R.dimen.actionbar_height);
        int indicatorHeight = (int)getResources().getDimension(R.dimen.tabindicator_height);
        // The header is two bars plus the indicator tall; for example, 48px bars and a 4px
        // indicator give a 100px spacer.
        int headerHeight = barHeight * 2 + indicatorHeight;       
        LinearLayout viewHeader = new LinearLayout(getBaseSupportActivity());
        viewHeader.setOrientation(LinearLayout.HORIZONTAL);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                headerHeight);
        viewHeader.setLayoutParams(lp);
        // Only RBPListView gets the spacer header, and it is added before setAdapter and cannot be
        // selected.
        if (mainList instanceof RBPListView)
        {
            ((RBPListView)mainList).addHeaderView(viewHeader, null, false);
        }
        
        mainList.setAdapter(productsAdapter);

        if (getHomeFragment() != null && mainList instanceof RBPListView)
        {    
            getHomeFragment().setupScrollBehavior((RBPCollectionViewScrolling)mainList, null);
        }
        
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition counts the header row, so the position needs no offset here.
                RBSProduct product = (RBSProduct)mainList.getItemAtPosition(position);
                Intent intent = RBPProductComparisonActivity.createStartActivityIntent(getActivity(), product);
                startActivity(intent);
            }
        });
        
        mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
               
                // Index one past the last row on screen; totalItemCount includes the header row.
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                
                // Loads the next page when fewer than 5 rows remain below the screen. For example,
                // with 26 rows and rows 17 to 21 shown, 26 - 22 = 4, so the next link is fetched.
                // Repeated scroll events for the same URL are dropped by retrieveProducts.
                if ((totalItemCount - lastVisibleItem) < PRODUCT_PAGE_SIZE / 5 && productsResponse != null &&
                        productsResponse.getLinks().get("rel=next") != null)
                {
                    String url = productsResponse.getLinks().get("rel=next");
                    retrieveProducts(url);
                }
            }
        });
        
        return view;
    }

    @Override
    public void onResume() 
    {
        super.onResume();

        // The first page is requested only for a signed-in user with nothing loaded yet; returning
        // to the fragment with products kept does not reload them.
        if (getStoreManager().getUserToken() != null && (products == null || products.size() == 0))
        {
            retrieveProducts(null);
        }     
    }
    
    private void retrieveProducts(final String nextPageUrl)
    {
        // The first page has no URL, so it gets the fixed key "page=1"; later pages are keyed by
        // their next-page URL.
        String key = nextPageUrl == null ? "page=1" : nextPageUrl;
        
        // The check and the add happen under one lock, so two calls for the same key cannot both
        // pass.
        synchronized (productsPages)
        {
            if (productsPages.contains(key))
            {
                return;
            }
            else
            {
                productsPages.add(key);
            }
        }

        showActivityProgress(true);
        // A non-null nextPageUrl selects the page to fetch; the offset and size arguments stay 0
        // and PRODUCT_PAGE_SIZE for every page.
        RBPApplication.getInstance().getMerchantManager().products(0, PRODUCT_PAGE_SIZE, false, true, null,
                null, nextPageUrl, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSProduct>>>() {
            @Override
            public void onSuccess(RBSPagedResponse<List<RBSProduct>> results) {
                showActivityProgress(false);
                
                // The views are touched only while the fragment is attached; the progress
                // indicator is hidden either way.
                if (isAdded())
                {
                    if (nextPageUrl == null)
                    {
                        // The empty view is attached only after the first page answers, so the
                        // no-favorites text does not show while that page is still loading.
                        View emptyView = view.findViewById(R.id.noFavoriteProductsText);
                        mainList.setEmptyView(emptyView);
                    }
                    
                    // Replacing the response moves the next-page link forward; a last page without
                    // "rel=next" stops further loading.
                    productsResponse = results;
                    
                    if (results.getValue() != null)
                    {
                        // Pages are appended in arrival order to the same list the adapter holds,
                        // so notifyDataSetChanged shows them.
                        products.addAll(results.getValue());
                    }
                    
                    productsAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);
                // Released so a later resume or scroll asks for the page again.
                productsPages.remove(key);
                handleException(ex, false);
            }
        });        
    }
}
