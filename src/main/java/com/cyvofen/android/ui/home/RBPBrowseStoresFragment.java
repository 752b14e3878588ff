/*
 * Shows merchants in a list loaded 100 rows per page from the database manager, with a side index
 * of merchant sections that jumps the list to a section's first row. Loaded pages are kept in the
 * merchants SparseArray by page number and read by RBPStoresPagedAdapter; the scroll listener
 * requests pages as they come into view. updateSideIndex builds the index once the view is
 * measured. Touches on the index are debounced and mapped to a section through listItemClicked.
 * The jump then either scrolls at once or stores itemToScrollTo until retrieveMerchants brings the
 * needed page.
 */
package com.cyvofen.android.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantSection;
import com.cyvofen.android.ui.RBPBaseSupportFragment;
import com.cyvofen.android.ui.controls.RBPListView;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;

import java.util.ArrayList;
import java.util.List;

public class RBPBrowseStoresFragment extends RBPBaseSupportFragment 
{
    /**
     * Rows per database request; it also converts between row positions and page numbers
     * throughout.
     */
    private static final int MERCHANT_PAGE_SIZE = 100;
    
    private RBPListView mainList;
    private List<RBSMerchantSection> merchantSections = new ArrayList<RBSMerchantSection>();
    /**
     * Loaded merchant pages by page number; a missing key means that page has not arrived, which
     * both scrolling and section jumps test.
     */
    private SparseArray<List<RBSMerchant>> merchants = new SparseArray<List<RBSMerchant>>();
    private RBPStoresPagedAdapter storesAdapter;
    private View view;
    /**
     * The row a section jump is waiting for; it is set while its page loads and cleared by the
     * next page that gets stored.
     */
    private Integer itemToScrollTo = null;
    /**
     * Makes the global layout listener build the side index once per resume instead of on every
     * layout pass.
     */
    private boolean layoutSet = false;
    
    /**
     * Height of one index entry in dp; it shrinks with currentTextSize so the two keep the ratio
     * 16 to 12.
     */
    private double indexItemHeightRaw = 16;
    private double currentTextSize = 12;
    /**
     * The pending delayed index action, kept so a new touch can cancel it.
     */
    private Runnable sideIndexRunnable = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {        
        view = inflater.inflate(R.layout.fragment_storesbrowse, container, false);
        
        mainList = (RBPListView)view.findViewById(R.id.browseList);
        storesAdapter = new RBPStoresPagedAdapter(getActivity(), merchants, MERCHANT_PAGE_SIZE);
        
        int barHeight = (int)getResources().getDimension(R.dimen.actionbar_height);
        int indicatorHeight = (int)getResources().getDimension(R.dimen.tabindicator_height);
        int headerHeight = barHeight * 2 + indicatorHeight;    
        
        LinearLayout viewHeader = new LinearLayout(getBaseSupportActivity());
        viewHeader.setOrientation(LinearLayout.HORIZONTAL);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                headerHeight);
        viewHeader.setLayoutParams(lp);
        
        // Tablets get no spacer header, so getHeaderViewsCount is zero there and row positions
        // equal merchant positions.
        if (!getBaseSupportActivity().isTablet())
        {
            mainList.addHeaderView(viewHeader, null, false);
        }
        
        mainList.setAdapter(storesAdapter);
        
        if (getHomeFragment() != null && mainList instanceof RBPListView)
        {
            getHomeFragment().setupScrollBehavior(mainList, null);
        }
        
        mainList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Number of full pages the adapter covers; for example, 250 rows gives page 2.
                // Scrolling fetches nothing until the count reaches one full page, so page 0 comes
                // from onResume.
                int page = storesAdapter.getCount() / MERCHANT_PAGE_SIZE;
                
                if (page > 0)
                {
                    int visiblePage = firstVisibleItem / MERCHANT_PAGE_SIZE;
                    // Loads the page under the top of the screen if it is missing; for example,
                    // first visible row 130 needs page 1. A page still in flight can be requested
                    // again by later scroll events, and onSuccess stores only the first result.
                    if (merchants.get(visiblePage) == null)
                    {
                        retrieveMerchants(visiblePage);
                    }
                    
                    int lastVisibleItem = firstVisibleItem + visibleItemCount;
                    
                    // Within 20 rows of the end, page count / 100 is requested unless it is the
                    // page already shown at the top.
                    if (visiblePage != page && (totalItemCount - lastVisibleItem) < 20)
                    {
                        retrieveMerchants(page);
                    }
                }
            }
        });
        
        mainList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RBSMerchant merchant = (RBSMerchant)mainList.getItemAtPosition(position);
                Intent intent = RBPMerchantActivity.createStartActivityIntent(getActivity(), merchant);
                startActivity(intent);
            }
        });     
        
        final LinearLayout sideIndex = (LinearLayout)view.findViewById(R.id.sideIndex);
        sideIndex.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once after the layout that gives the view its measured height, which
                // updateSideIndex needs; onResume clears the flag so the index is rebuilt on
                // return.
                if (!layoutSet)
                {    
                    layoutSet = true;
                    
                    updateSideIndex();
                }
            }
        });   
                
        return view;
    }

    @Override
    public void onResume() 
    {
        super.onResume();
        
        // Clearing the flag lets the next layout pass rebuild the side index with the current
        // height.
        layoutSet = false;
        
        if (merchants == null || merchants.size() == 0)
        {
            retrieveMerchants(0);
        }
        
        if (merchantSections == null || merchantSections.size() == 0)
        {
            retrieveMerchantSections();
        }  
        else
        {
            // Sections already loaded are redrawn at once; if the view is not measured yet, the
            // layout listener draws them later.
            updateSideIndex();
        }
    }
    
    private void retrieveMerchants(final int page)
    {
        // First row of the page; for example, page 3 starts at row 300.
        int anchor = page * MERCHANT_PAGE_SIZE;
        
        RBPApplication.getInstance().getDatabaseManager().merchants(anchor, MERCHANT_PAGE_SIZE,
                new RBSBaseManager.Listener<List<RBSMerchant>>() {
            @Override
            public void onSuccess(List<RBSMerchant> results) {
                // in case the order of calls changes, only add the result if we need to
                if (merchants.get(page) == null)
                {
                    // The page is stored before notifying so the adapter can show its rows and
                    // section headers.
                    merchants.put(page, results);
                    storesAdapter.notifyDataSetChanged(); // force any header sections to update

                    if (itemToScrollTo != null)
                    {
                        // scroll to the pending item now that its page is loaded
                        final int itemToSelect = itemToScrollTo;
                        itemToScrollTo = null;
                        // The scroll waits 300 ms, and getHeaderViewsCount is added because
                        // setSelection counts the spacer header as a row.
                        mainList.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                RennozoLog.d("RBPBrowseStoresFragment", "scrollTo", String.format("position = %d", itemToSelect));
                                mainList.setSelection(itemToSelect + mainList.getHeaderViewsCount());
                            }
                        }, 300);
                    }
                }
            }

            @Override
            public void onFailure(RennozoException ex) {
                handleException(ex, false);
            }
        });
    }
    
    private void retrieveMerchantSections()
    {
        RBPApplication.getInstance().getDatabaseManager().merchantSections(null, 
                new RBSBaseManager.Listener<List<RBSMerchantSection>>() {
            @Override
            public void onSuccess(List<RBSMerchantSection> results) {
                // The list is refilled in place and the side index is rebuilt from it.
                merchantSections.clear();
                merchantSections.addAll(results);
                updateSideIndex();
            }

            @Override
            public void onFailure(RennozoException ex) {
                handleException(ex, false);
            }
        });        
    }
    
    private double getDensity()
    {
        return getResources().getDisplayMetrics().density;
    }
    
    /**
     * Converts the dp height to pixels for layout and the fit check; for example, 16 dp at density
     * 2 is 32 px.
     */
    private double getIndexItemHeight()
    {
        return indexItemHeightRaw * getDensity();
    }
    
    public void listItemClicked(double yPos)
    {
        try
        {
            // yPos is in dp, so it is divided by the dp entry height; for example, yPos 40 with 16
            // dp entries picks section 2. Positions outside the section list are ignored.
            int itemPosition = (int)(yPos / indexItemHeightRaw);
            RennozoLog.d("RBPBrowseStoresFragment", "listItemClicked", String.format("index %d", itemPosition));
            if (itemPosition >= 0 && itemPosition < merchantSections.size())
            {    
                final RBSMerchantSection section = merchantSections.get(itemPosition);
                if (section != null)
                {    
                    final int subitemPosition = section.getStartingIndex();
                    RennozoLog.d("RBPBrowseStoresFragment", "listItemClicked",
                            String.format("section %s row %d", section.getName(), subitemPosition));
                    
                    // Page holding the section's first row; for example, starting index 237 is on
                    // page 2.
                    int page = subitemPosition / MERCHANT_PAGE_SIZE;
                    if (merchants.get(page) != null)
                    {    
                        // Posted so the selection happens after any pending list layout.
                        mainList.post(new Runnable() {
                            @Override
                            public void run() {
                                mainList.setSelection(subitemPosition + mainList.getHeaderViewsCount());
                            }
                        });
                    }
                    else
                    {
                        // The scroll is deferred to retrieveMerchants' onSuccess, which applies it
                        // once a new page is stored.
                        itemToScrollTo = subitemPosition;
                        retrieveMerchants(page);
                    }
                }
            }
        }
        catch (Exception e)
        {
            
        }
    }
    
    public void updateSideIndex()
    {
        try
        {    
            final LinearLayout sideIndex = (LinearLayout)view.findViewById(R.id.sideIndex);
            
            sideIndex.removeAllViews();
            
            int indexListSize = merchantSections.size();
            
            // Nothing is drawn without sections, or before measurement while getMeasuredHeight is
            // 0.
            if (indexListSize >= 1)
            {    
                float viewHeight = view.getMeasuredHeight();
                if (viewHeight != 0)
                {    
                    int barHeight = (int)getResources().getDimension(R.dimen.actionbar_height);
                    int indicatorHeight = (int)getResources().getDimension(R.dimen.tabindicator_height);
                    int headerHeight = barHeight * 2 + indicatorHeight; 
                    
                    // The space for the index is the view height minus the two bars and the
                    // indicator covered by the header.
                    float sideIndexHeight = viewHeight - headerHeight;
                    int indexMaxSize = (int)Math.floor(sideIndexHeight / getIndexItemHeight());
                    
                    // Shrinks the text and entry height one step at a time until all sections fit
                    // or the text reaches 1. For example, 30 sections in 400 px at density 1 fit
                    // 25 entries at 16 dp, 27 at 14.67 dp (size 11) and 30 at 13.33 dp (size 10),
                    // so the loop stops at size 10. The fields keep the smaller size for later
                    // calls.
                    while (indexListSize > indexMaxSize && currentTextSize > 1) // reduce size if not fitting on the screen
                    {
                        indexItemHeightRaw = indexItemHeightRaw * (currentTextSize - 1) / currentTextSize;
                        currentTextSize -= 1;
                        
                        indexMaxSize = (int)Math.floor(sideIndexHeight / getIndexItemHeight());
                    }
                    // One TextView per section, in list order, each exactly one entry tall so a
                    // touch position maps back to its section by division.
                    for (int i = 1; i <= indexListSize; i++)
                    {
                        RBSMerchantSection section = merchantSections.get(i - 1);
                        String tmpLetter = section.getName();
        
                        TextView tmpTV = new TextView(getActivity());
                        tmpTV.setText(tmpLetter);
                        tmpTV.setGravity(Gravity.CENTER);
                        tmpTV.setTextSize((int)currentTextSize);
                        tmpTV.setTextColor(getResources().getColor(R.color.main_brand_color_alt));
                        
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                (int) Math.round(getIndexItemHeight()));
                        tmpTV.setLayoutParams(params);
                        
                        sideIndex.addView(tmpTV);
                    }
                    sideIndex.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, final MotionEvent event)
                        {
                            // Each new touch cancels the pending action, so during a drag only a
                            // position held for 300 ms is used.
                            if (sideIndexRunnable != null)
                            {
                                sideIndex.removeCallbacks(sideIndexRunnable);
                            }
                            
                            // The event is recycled after dispatch, so its position is read now.
                            final float touchY = event.getY();
                            sideIndexRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // The action runs later and may find the fragment detached,
                                    // when getActivity returns null.
                                    if (!isAdded())
                                    {
                                        return;
                                    }
                                    DisplayMetrics displayMetrics = new DisplayMetrics();
                                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                                    // The touch y in pixels is converted to dp to match
                                    // indexItemHeightRaw.
                                    float eventY = touchY / displayMetrics.density;
                                    RennozoLog.d("RBPBrowseStoresFragment", "sideIndexClicked", 
                                            String.format("%d %d %d", (int)eventY, (int)sideIndex.getY(), 
                                                    (int)sideIndex.getTranslationY()));  
                                    
                                    // The offset is four bar heights plus the indicator on phones
                                    // and three on tablets. It is converted to dp below and
                                    // subtracted, along with the index's own translation, before
                                    // mapping to a section.
                                    float heightOffset = (barHeight * 4) + indicatorHeight;
                                    if (getBaseSupportActivity().isTablet())
                                    {
                                        heightOffset = (barHeight  * 3) + indicatorHeight;
                                    }
                                    heightOffset /= displayMetrics.density;
                                    
                                    listItemClicked(eventY - heightOffset - sideIndex.getTranslationY() / displayMetrics.density);
                                }
                            };
                            
                            sideIndex.postDelayed(sideIndexRunnable, 300);
                            
                            // Consumes the whole gesture so move events keep arriving at this
                            // listener.
                            return true;
                        }
                    });
                }
            }
        } catch (Exception e) {
       
        }
    }
}
