/*
 * Shows search results for one term in two paged lists, stores and products, with tabs that switch
 * which list is visible. updateSearch debounces input by posting a runnable on the root view 700
 * ms later, and that runnable asks for the first page of merchants and of products. Each scroll
 * listener asks for the next page, through the response's "rel=next" link, once fewer than five
 * rows remain below the visible ones. Each list keeps a set of page keys it has already requested,
 * so no page is fetched twice, and clearResults empties those sets when the term changes. setEan
 * marks the next product search as a barcode search, and its first hit is recorded in search
 * history.
 */
package com.cyvofen.android.ui.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.RBPGlobals;
import com.cyvofen.android.ui.controls.RBPTabIndicator;
import com.cyvofen.android.ui.home.RBPStoresAdapter;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPSearchFragment extends RBPBaseSupportFragment
{
    /**
     * Root view, null until onCreateView; updateSearch treats null as "no views yet" and otherwise
     * uses it to post the debounced search.
     */
    private View view = null;

    private RBPTabIndicator tabIndicator = null;

    private TextView noProductsText = null;
    private TextView storesTabButton = null;
    private TextView productsTabButton = null;
    /**
     * Tab currently styled as selected; tabClicked compares against it, so a first click on the
     * products tab does nothing.
     */
    private TextView currentTabButton = null;

    private AbsListView storesList = null;
    private RBPStoresAdapter storesAdapter = null;
    private List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
    /**
     * Last merchant page received; its links give the next page URL, and while it is null the
     * scroll listener does not page.
     */
    private RBSPagedResponse<List<RBSMerchant>> storesResponse;
    /**
     * Keys of merchant pages already requested: "page=1" for the first page, otherwise the
     * next-page URL; accessed under its own lock.
     */
    private Set<String> storesPages = new HashSet<String>();

    private AbsListView productsList = null;
    private RBPProductsAdapter productsAdapter = null;
    private List<RBSProduct> products = new ArrayList<RBSProduct>();
    private RBSPagedResponse<List<RBSProduct>> productsResponse;
    private Set<String> productsPages = new HashSet<String>();

    /**
     * Page sizes also set the scroll threshold: 25 / 5 = 5 rows left before the next page is
     * requested.
     */
    private static int MERCHANT_PAGE_SIZE = 25;
    private static int PRODUCT_PAGE_SIZE = 25;

    /**
     * Pending debounced search, kept so a newer updateSearch can cancel it before it runs.
     */
    private Runnable searcher;
    private String searchTerm = null;
    /**
     * Barcode to send with product requests; updateSearch drops it once the user searches for
     * something else.
     */
    private String ean = null;
    /**
     * True from setEan until a product response or failure arrives; while true, updateSearch keeps
     * ean.
     */
    private boolean searchingEan = false;

    /**
     * Number of outstanding requests that asked to show progress; only product requests change it.
     */
    private int activityCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_search, container, false);

        storesTabButton = (TextView)view.findViewById(R.id.storesTabButton);
        productsTabButton = (TextView)view.findViewById(R.id.productsTabButton);

        currentTabButton = productsTabButton;
        tabIndicator = (RBPTabIndicator)view.findViewById(R.id.searchTabIndicator);
        noProductsText = (TextView)view.findViewById(R.id.noProductsText);

        storesList = (AbsListView)view.findViewById(R.id.storesList);
        storesAdapter = new RBPStoresAdapter(getActivity(), R.id.percentCashbackText, merchants, false, R.layout.item_storesearch);
        storesList.setAdapter(storesAdapter);
        storesList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                // getItemAtPosition can yield null, so a click on such a row starts nothing.
                RBSMerchant merchant = (RBSMerchant)storesList.getItemAtPosition(position);
                if (merchant != null)
                {
                    Intent intent = RBPMerchantActivity.createStartActivityIntent(getActivity(), merchant);
                    // REQUEST_CODE_MERCHANT is what onActivityResult uses to find the merchant whose
                    // favorite flag changed.
                    getParentFragment().startActivityForResult(intent, RBPGlobals.REQUEST_CODE_MERCHANT);
                }
            }
        });

        storesList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                // Example: 40 rows, first visible 30, 6 visible gives 36, and 40 - 36 = 4 < 5, so
                // the next page is requested.
                int lastVisibleItem = firstVisibleItem + visibleItemCount;

                // Scroll events repeat while near the end; storesPages turns repeated requests for
                // the same next URL into no-ops.
                if ((totalItemCount - lastVisibleItem) < (MERCHANT_PAGE_SIZE / 5) && storesResponse != null)
                {
                    if (storesResponse.getLinks().get("rel=next") != null)
                    {
                        String nextUrl = storesResponse.getLinks().get("rel=next");
                        retrieveMerchants(searchTerm, nextUrl);
                    }
                }
            }
        });

        productsList = (AbsListView)view.findViewById(R.id.productsList);
        productsAdapter = new RBPProductsAdapter(getActivity(), R.id.percentCashbackText, products, false, false);
        productsList.setAdapter(productsAdapter);
        // The empty view shows noProductsText while the products adapter has no rows.
        productsList.setEmptyView(noProductsText);
        productsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
            {
                RBSProduct product = (RBSProduct)productsList.getItemAtPosition(position);

                if (product != null)
                {
                    Intent intent = RBPProductComparisonActivity.createStartActivityIntent(getActivity(), product);
                    // REQUEST_CODE_PRODUCT routes the returned favorite state to the products list in
                    // onActivityResult.
                    getParentFragment().startActivityForResult(intent, RBPGlobals.REQUEST_CODE_PRODUCT);
                }
            }
        });

        productsList.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                int lastVisibleItem = firstVisibleItem + visibleItemCount;

                if ((totalItemCount - lastVisibleItem) < (PRODUCT_PAGE_SIZE / 5) && productsResponse != null)
                {
                    if (productsResponse.getLinks().get("rel=next") != null)
                    {
                        String nextUrl = productsResponse.getLinks().get("rel=next");
                        retrieveProducts(searchTerm, nextUrl);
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

        // If a term was stored before the view existed, its page sets are still empty and the
        // search runs now; for a term already loaded, "page=1" is in the sets, so nothing is
        // refetched.
        if (searchTerm != null)
        {
            updateSearch(searchTerm);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        // Results without an "id" extra are ignored; "isFavorite" defaults to false when absent.
        if (returnedIntent != null && returnedIntent.hasExtra("id"))
        {
            String id = returnedIntent.getStringExtra("id");
            boolean isFavorite = returnedIntent.getBooleanExtra("isFavorite", false);

            if (requestCode == RBPGlobals.REQUEST_CODE_MERCHANT)
            {
                // Only the first merchant with a matching id is updated, in place on the object
                // the adapter already holds.
                for (RBSMerchant merch : merchants)
                {
                    if (merch.getId().equals(id))
                    {
                        merch.setFavorite(isFavorite);
                        break;
                    }
                }
            }
            else if (requestCode == RBPGlobals.REQUEST_CODE_PRODUCT)
            {
                for (RBSProduct product : products)
                {
                    if (product.getId().equals(id))
                    {
                        product.setFavorite(isFavorite);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Resets page keys so "page=1" can be requested again, and nulls the responses so scroll
     * paging waits for a fresh first page.
     */
    private void clearResults()
    {
        storesPages.clear();
        storesResponse = null;
        merchants.clear();
        // The adapters can be null because setEan may run before onCreateView.
        if (storesAdapter != null)
        {
            storesAdapter.notifyDataSetChanged();
        }

        productsPages.clear();
        productsResponse = null;
        products.clear();
        if (productsAdapter != null)
        {
            productsAdapter.notifyDataSetChanged();
        }
    }

    public void setEan(String ean)
    {
        clearResults();

        // Set after clearResults so the following updateSearch keeps ean instead of discarding it.
        searchingEan = true;
        this.ean = ean;
    }

    public void updateSearch(String searchTerm)
    {
        // Without a view the term is only stored; onResume runs the search once the view exists.
        if (view == null)
        {
            this.searchTerm = searchTerm;
            return;
        }

        // ean survives only while a barcode search is pending or when the term is the barcode
        // itself, so typed text is not sent with an old barcode.
        if (!searchingEan && (searchTerm == null || !searchTerm.equals(ean)))
        {
            ean = null;
        }

        // Results are cleared only when the term changes; repeating the same term keeps results
        // and page keys, so first pages are not refetched.
        if (this.searchTerm == null || !this.searchTerm.equals(searchTerm))
        {
            clearResults();
        }

        this.searchTerm = searchTerm;

        // Cancelling the previous runnable means only the last call within 700 ms issues requests.
        if (searcher != null)
        {
            view.removeCallbacks(searcher);
        }

        searcher = new Runnable()
        {
            @Override
            public void run()
            {
                // Both first-page requests pass null as the next URL, which the retrieve methods
                // record as "page=1".
                retrieveMerchants(searchTerm, null);
                retrieveProducts(searchTerm, null);
            }
        };

        view.postDelayed(searcher, 700);
    }

    public void tabClicked(View view)
    {
        TextView clickedTabButton = (TextView)view;

        // Clicking the tab that is already selected changes nothing.
        if (currentTabButton != clickedTabButton)
        {
            deselectTab(currentTabButton);
            selectTab(clickedTabButton);

            int selectedIndex = 0;

            switch (clickedTabButton.getId())
            {
                case R.id.storesTabButton:
                    // The indicator numbers products as 0 and stores as 1.
                    selectedIndex = 1;
                    displayShopsTab();
                    break;
                case R.id.productsTabButton:
                    selectedIndex = 0;
                    displayProductsTab();
                    break;
            }

            tabIndicator.setSelectedOption(selectedIndex);

            currentTabButton = clickedTabButton;
        }
    }

    private void displayProductsTab()
    {
        productsList.setVisibility(View.VISIBLE);
        storesList.setVisibility(View.GONE);
    }

    private void displayShopsTab()
    {
        productsList.setVisibility(View.GONE);
        storesList.setVisibility(View.VISIBLE);
    }

    private void deselectTab(TextView tabButton)
    {
        tabButton.setTextColor(getResources().getColor(R.color.clickable_text_white));
        tabButton.setTextSize(15);
    }

    private void selectTab(TextView tabButton)
    {
        tabButton.setTextColor(getResources().getColor(R.color.clickable_text_brand));
        tabButton.setTextSize(18);
    }

    @Override
    public void showActivityProgress(boolean show)
    {
        View progressIndicator = null;
        View searchTermText = null;

        // Views are looked up only while attached; the counter still changes when they are not, so
        // later calls stay balanced.
        if (view != null && isAdded())
        {
            progressIndicator = view.findViewById(R.id.progressIndicator);
            searchTermText = view.findViewById(R.id.searchTermText);
        }

        if (show)
        {
            activityCount++;
            if (progressIndicator != null)
            {
                progressIndicator.setVisibility(View.VISIBLE);
                searchTermText.setVisibility(View.GONE);
            }
        }
        else
        {
            activityCount--;

            // Clamped at 0 so extra hide calls cannot push it negative. With two product requests
            // the count goes 2, then 1 with the indicator still shown, then 0 with it hidden.
            if (activityCount <= 0)
            {
                activityCount = 0;

                if (progressIndicator != null)
                {
                    progressIndicator.setVisibility(View.GONE);
                    searchTermText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void retrieveMerchants(final String searchTerm, final String nextPageUrl)
    {
        // The first page has no URL, so "page=1" stands for it in the set of requested keys.
        String nextCheckUrl = nextPageUrl;

        if (nextCheckUrl == null)
        {
            nextCheckUrl = "page=1";
        }

        // Check and add happen under one lock so a key can be claimed only once; a claimed key
        // stays until clearResults.
        synchronized (storesPages)
        {
            if (storesPages.contains(nextCheckUrl))
            {
                return;
            }

            storesPages.add(nextCheckUrl);
        }

        // For the first page nextPageUrl is null, not the "page=1" key.
        RBPApplication.getInstance().getMerchantManager().merchants(
                0,
                MERCHANT_PAGE_SIZE,
                false,
                false,
                false,
                searchTerm,
                nextPageUrl,
                new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>()
                {
                    @Override
                    public void onSuccess(RBSPagedResponse<List<RBSMerchant>> merchantResults)
                    {
                        // Responses for a term that is no longer current are dropped.
                        if (isAdded() && (searchTerm == null || searchTerm.equals(RBPSearchFragment.this.searchTerm)))
                        {
                            // A first page replaces the list, and later pages append to it.
                            if (nextPageUrl == null)
                            {
                                merchants.clear();
                            }

                            storesResponse = merchantResults;
                            merchants.addAll(merchantResults.getValue());
                            storesAdapter.notifyDataSetChanged();

                            // The tab label shows the total count reported by the server, not the
                            // number of rows loaded.
                            storesTabButton.setText(String.format("%s (%d)", getString(R.string.stores), storesResponse == null ? 0 : storesResponse.getCount()));
                        }
                    }

                    @Override
                    public void onFailure(RennozoException rennozoException)
                    {
                        handleException(rennozoException, false);
                    }
                });
    }

    private void retrieveProducts(final String searchTerm, final String nextPageUrl)
    {
        String nextCheckUrl = nextPageUrl;

        if (nextCheckUrl == null)
        {
            nextCheckUrl = "page=1";
        }

        synchronized (productsPages)
        {
            if (productsPages.contains(nextCheckUrl))
            {
                return;
            }

            productsPages.add(nextCheckUrl);
        }

        String sendSearchString = searchTerm;

        // When the term is the barcode itself, the text search is left out and only ean identifies
        // the product.
        if (sendSearchString != null && sendSearchString.equals(ean))
        {
            sendSearchString = null;
        }

        // Captured now because any response, including one for an old term, resets searchingEan
        // before this result is handled.
        final boolean searchEan = (searchingEan && ean != null);

        showActivityProgress(true);
        RBPApplication.getInstance().getMerchantManager().products(
                0,
                PRODUCT_PAGE_SIZE,
                false,
                false,
                sendSearchString,
                ean,
                nextPageUrl,
                new RBSBaseManager.Listener<RBSPagedResponse<List<RBSProduct>>>()
                {
                    @Override
                    public void onSuccess(RBSPagedResponse<List<RBSProduct>> productResults)
                    {
                        // Progress is ended before the isAdded check so the counter matches the
                        // showActivityProgress(true) above even when the fragment is gone.
                        showActivityProgress(false);

                        searchingEan = false;

                        if (isAdded())
                        {
                            if (searchTerm == null || searchTerm.equals(RBPSearchFragment.this.searchTerm))
                            {
                                TextView matchText = (TextView) view.findViewById(R.id.searchTermText);
                                if (matchText != null)
                                {
                                    matchText.setText(getActivity().getResources().getString(R.string.matching, searchTerm));
                                }

                                if (productResults != null)
                                {
                                    productsResponse = productResults;

                                    if (productResults.getValue() != null)
                                    {
                                        products.addAll(productResults.getValue());

                                        // A barcode search records its first product's name, with
                                        // the barcode, in search history.
                                        if (searchEan && products.size() > 0)
                                        {
                                            RBSProduct product = products.get(0);
                                            getStoreManager().addSearchHistory(product.getName(), true, ean);
                                        }
                                    }

                                    productsAdapter.notifyDataSetChanged();

                                    String productsCountString = "0";
                                    if (productsResponse != null)
                                    {
                                        // Counts above 500 show as "500+": 812 gives "500+", 37
                                        // gives "37".
                                        if (productsResponse.getCount() > 500)
                                        {
                                            productsCountString = "500+";
                                        }
                                        else
                                        {
                                            productsCountString = String.format("%d", productsResponse.getCount());
                                        }
                                    }

                                    if (products.size() == 0)
                                    {
                                        noProductsText.setText(R.string.noProductsSearchResults);
                                    }
                                    else
                                    {
                                        noProductsText.setText("");
                                    }

                                    productsTabButton.setText(String.format("%s (%s)", getString(R.string.products), productsCountString));
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailure(RennozoException rennozoException)
                    {
                        // A failed request also ends the barcode mode, so the next updateSearch
                        // may drop ean.
                        searchingEan = false;
                        showActivityProgress(false);
                        handleException(rennozoException, false);
                    }
                });
    }
}
