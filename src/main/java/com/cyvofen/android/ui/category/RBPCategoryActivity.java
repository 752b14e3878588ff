/*
 * Lists the merchants of one category from the local database in pages of 100, next to a side
 * index built from the category's merchant sections. onResume loads page 0 and the sections when
 * they are empty, and scrolling near the end requests the page that follows the rows already
 * loaded. pagesRequested keeps each page number from being requested twice. A touch on the side
 * index is handled after a 300 ms delay: the touch height becomes a section, and the list scrolls
 * to that section's starting row. If that row is not loaded yet, pages are fetched one after
 * another through itemToScrollTo until it is.
 */
package com.cyvofen.android.ui.category;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.rennozo.android.error.RennozoException;
import com.rennozo.android.log.RennozoLog;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.category.RBSCategory;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchantSection;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.ui.home.RBPStoresAdapter;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPCategoryActivity extends RBPBaseDialogActivity {

  /**
   * Used both as the request limit and to work out page numbers from the row count.
   */
  private static final int MERCHANT_PAGE_SIZE = 100;
  
  private static String EXTRA_CATEGORY = "category";
  /**
   * Height of one index entry in dp; multiplied by density it gives the pixel height, and
   * listItemClicked divides a dp touch height by it.
   */
  private static double indexItemHeightRaw = 16;

  private RBSCategory category;
  private ListView mainList;
  private RBPStoresAdapter storesAdapter;
  /**
   * Page numbers are never removed, not even after a failure, so a failed page is not requested
   * again while this activity lives.
   */
  private Set<Integer> pagesRequested = new HashSet<Integer>();
  private List<RBSMerchantSection> merchantSections = new ArrayList<RBSMerchantSection>();
  private List<RBSMerchant> merchants = new ArrayList<RBSMerchant>();
  /**
   * Row that a side-index tap is waiting for; null when no jump is pending.
   */
  private Integer itemToScrollTo = null;
  /**
   * Replaced on every touch and the old one cancelled, so only the last touch in a 300 ms burst is
   * handled.
   */
  private Runnable sideIndexRunnable = null;
  /**
   * Sections per side index entry: the index shows every delta-th section when not all fit.
   */
  private double indexDelta = 1;

  public static Intent createStartActivityIntent(Context context, RBSCategory category) {
    Intent intent = new Intent(context.getApplicationContext(), RBPCategoryActivity.class);

    intent.putExtra(RBPCategoryActivity.EXTRA_CATEGORY, category);

    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_category);

    category = (RBSCategory)getIntent().getSerializableExtra(EXTRA_CATEGORY);
    
    final TextView titleText = (TextView)findViewById(R.id.titleText);
    if (category != null) {
        titleText.setText(category.getName());
    }
    
    mainList = (ListView)findViewById(R.id.storesList);
    
    // The adapter shares the merchants list, so appending to it and notifying the adapter shows
    // new rows.
    storesAdapter = new RBPStoresAdapter(this, R.id.percentCashbackText, merchants);
    mainList.setAdapter(storesAdapter);
    mainList.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Load the next page
        int page = merchants.size() / RBPCategoryActivity.MERCHANT_PAGE_SIZE;
        // The page number is the row count divided by 100; e.g. 150 rows gives page 1 again, which
        // pagesRequested drops. Fewer than 100 rows gives 0, so no further page is requested.
        if (page > 0) {
          int last = firstVisibleItem + visibleItemCount;
          // Requests the page once fewer than 20 rows lie past the last visible one.
          if ((totalItemCount - last) < 20) {
            // Fetch this page
            retrieveMerchants(page);
          }
        }
      }});

    final Context activity = this;
    mainList.setOnItemClickListener((new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RBSMerchant merchant = (RBSMerchant)mainList.getItemAtPosition(position);

        // Start the merchant detail activity
        Intent intent = RBPMerchantActivity.createStartActivityIntent(activity, merchant);
        startActivity(intent);
      }}));    
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // Load the first page
    if (merchants == null || merchants.size() == 0) {
      retrieveMerchants(0);
    }

    // Populate the merchant sections
    if (merchantSections == null || merchantSections.size() == 0) {
      // Sections already loaded are only redrawn, since the index height may differ after
      // resuming.
      retrieveMerchantSections();
    } else { 
      updateSideIndex();
    }
  }  
  
  private void retrieveMerchants(final int page) {
    if (!this.pagesRequested.contains(page)) {
      this.pagesRequested.add(page);
        // Row offset of the page; e.g. page 2 starts at 200.
        int anchor = page * RBPCategoryActivity.MERCHANT_PAGE_SIZE;
        RBPApplication.getInstance().getDatabaseManager().merchants(category.getId(), anchor, RBPCategoryActivity.MERCHANT_PAGE_SIZE, new RBSBaseManager.Listener<List<RBSMerchant>>() {
  
          @Override
          public void onSuccess(List<RBSMerchant> results) {
            // Appends only if the page's offset is not already covered by loaded rows; e.g. a page
            // 1 result arriving when 200 rows exist is dropped.
            if (page * RBPCategoryActivity.MERCHANT_PAGE_SIZE >= merchants.size()) {
              // Add the merchants to the list
              merchants.addAll(results);
              
              // Notify the adapter
              storesAdapter.notifyDataSetChanged();

              // Scroll to a pending side-index row once its page is loaded, else load the next page
              if (itemToScrollTo != null) {
                // If the pending row is now loaded, the list jumps to it and the request is
                // cleared; otherwise the next page is requested. E.g. for row 350 with 200 rows
                // loaded, page 2 is fetched and the check runs again on its success.
                if (itemToScrollTo < merchants.size()) {
                  mainList.setSelection(itemToScrollTo);
                  itemToScrollTo = null;
                } else {
                  retrieveMerchants(merchants.size() / RBPCategoryActivity.MERCHANT_PAGE_SIZE);
                }
              }
            }
  
          }

          @Override
          public void onFailure(RennozoException ex) {
            handleException(ex, false);
          }});
    }
  }
  
  private void retrieveMerchantSections() {
    // The results replace the whole section list, then the side index is rebuilt from it.
    RBPApplication.getInstance().getDatabaseManager().merchantSections(category.getId(), new RBSBaseManager.Listener<List<RBSMerchantSection>>() {

      @Override
      public void onSuccess(List<RBSMerchantSection> results) {
        merchantSections.clear();
        merchantSections.addAll(results);
        
        // Add the sections to the index
        updateSideIndex();
      }

      @Override
      public void onFailure(RennozoException ex) {
        handleException(ex, false);
      }});      
  }
  
  private double getDensity() {
    return getResources().getDisplayMetrics().density;
  }
  
  /**
   * Index entry height in pixels, used for entry sizes and for how many entries fit.
   */
  private double getIndexItemHeight() {
    return RBPCategoryActivity.indexItemHeightRaw * getDensity();
  }
  
  /**
   * yPos is in dp; e.g. yPos 70 with delta 2 gives (int)(70 / 16) = 4, so section 8. Values
   * outside the section range are ignored, and any exception is swallowed silently.
   */
  public void listItemClicked(double yPos) {
    try {
      // Find which letter was clicked
      int itemPosition = (int)((int)(yPos / RBPCategoryActivity.indexItemHeightRaw) * indexDelta);
      RennozoLog.d("RBPBrowseStoresFragment", "listItemClicked", String.format("index %d", itemPosition));
      
      if (itemPosition >= 0 && itemPosition < this.merchantSections.size()) {
        RBSMerchantSection section = this.merchantSections.get(itemPosition);
        if (section != null) {
          // Scroll to the correct position
          final int subitemPosition = section.getStartingIndex();
          RennozoLog.d("RBPBrowseStoresFragment", "listItemClicked", String.format("section %s row %d", section.getName(), subitemPosition));

          // Posting defers the jump to the list's message queue instead of running it during this
          // call.
          if (subitemPosition < merchants.size()) {
              // Scroll to this position
              mainList.post(new Runnable() {
                  @Override
                  public void run() {
                    mainList.setSelection(subitemPosition);
                  }
              });

          } else {
              // Retrieve the pages up to it, in order, as rows are appended
              this.itemToScrollTo = subitemPosition;

              // Requests the page that follows the loaded rows; each successful load in
              // retrieveMerchants checks itemToScrollTo and fetches again until the row exists.
              retrieveMerchants(merchants.size() / RBPCategoryActivity.MERCHANT_PAGE_SIZE);
          }
        }
      }
    } catch (Exception e) {
    }
  }

  // #region Side Index Methods
  // ----------------------------------------------------------------------
  public void updateSideIndex() {
    try {
      LinearLayout sideIndex = (LinearLayout)findViewById(R.id.sideIndex);
      // Entries are rebuilt from scratch on every call.
      sideIndex.removeAllViews();

      int indexListSize = this.merchantSections.size();
      if (indexListSize >= 1) {
        // Before layout the height is 0, so indexMaxSize is 0, halving ends at 0, delta falls back
        // to 1 and every section gets an entry.
        int indexMaxSize = (int)Math.floor(sideIndex.getHeight() / getIndexItemHeight());
        int tmpIndexListSize = indexListSize;
        // Halve the number of entries until they fit in the index
        while (tmpIndexListSize > indexMaxSize) {
          tmpIndexListSize = tmpIndexListSize / 2;
        }
        double delta;
        if (tmpIndexListSize > 0) {
          // Integer division before widening; e.g. 40 sections with room for 15 halves to 10, so
          // delta is 4 and entries show sections 0, 4, ..., 36, matching the multiply in
          // listItemClicked.
          delta = indexListSize / tmpIndexListSize;
        } else {
          delta = 1;
        }
        indexDelta = delta;

        // The counter is 1-based and double-typed; the section index is i - 1.
        for (double i = 1; i <= indexListSize; i = i + delta) {
          RBSMerchantSection section = this.merchantSections.get((int)i - 1);
          String tmpLetter = section.getName();
          
          TextView tmpTV = new TextView(this);
          tmpTV.setText(tmpLetter);
          tmpTV.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
          tmpTV.setTextSize(12);
          tmpTV.setTextColor(getResources().getColor(R.color.main_brand_color));
          
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int) Math.round(getIndexItemHeight()));
          tmpTV.setLayoutParams(params);

          sideIndex.addView(tmpTV);
        }

        // A new listener replaces the previous one on each rebuild; it captures sideIndex from
        // this call.
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
          @Override
          public boolean onTouch(View v, final MotionEvent event) {
            // Delay the work slightly so that it isn't done on every touch.
            // The event is recycled after dispatch, so its position is read now.
            final float touchY = event.getY();
            // Cancels the earlier touch still waiting, so a drag is handled only once it pauses.
            if (sideIndexRunnable != null) {
              sideIndex.removeCallbacks(sideIndexRunnable);
            }
            
            sideIndexRunnable = new Runnable() {

              @Override
              public void run() {
                DisplayMetrics displayMetrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                // Converts the touch from pixels to dp, matching listItemClicked's division by the
                // raw dp height.
                float eventY = touchY / displayMetrics.density;
                RennozoLog.d("RBPCategoryActivity", "sideIndexClicked", String.format("%d %d %d", (int)eventY, (int)sideIndex.getY(), sideIndex.getTop()));
                
                // Offset the touch position by a fixed amount and the side index translation
                listItemClicked(eventY - 80 - sideIndex.getTranslationY());
              }
            };
            
            sideIndex.postDelayed(sideIndexRunnable, 300);

            // Returning true on the down event keeps the rest of the gesture coming to this
            // listener, so moves reschedule the jump.
            return true;
          }
        });
      }
    } catch (Exception e) {
    }
  }  
}
