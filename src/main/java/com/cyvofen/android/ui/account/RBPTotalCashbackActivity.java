/*
 * Shows a cashback screen for one of four modes (total, earned, pending, paid), chosen by a string
 * extra. The mode picks the title, which summary panels stay visible, and the status sent with
 * each paged cashback request. onCreate reads the account and the mode and wires up the list.
 * onPostResume refreshes the summary and title, and it fetches the first page only while no page
 * key is recorded. Later pages follow the previous response's next link as scrolling nears the
 * end. cashbackPages holds the keys of requested pages so the same page is not requested twice,
 * and a failed request removes its key so the page can be retried.
 */
package com.cyvofen.android.ui.account;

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
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSCashback;
import com.cyvofen.android.sdk.managers.user.RBSCashbackOverview;
import com.cyvofen.android.ui.RBPBaseDialogActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Activity that displays a view of the users cashback (Total, Pending, Paid etc)
 */
public class RBPTotalCashbackActivity extends RBPBaseDialogActivity {
  /**
   * Renders the next payment date in the summary label as year-month-day.
   */
  private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
  /**
   * Intent extra keys written by createStartActivityIntent and read back in onCreate.
   */
  private static String EXTRA_ACCOUNT = "account";
  private static String EXTRA_CASHBACKVIEW = "cashbackView";

  // status response strings
  public static String CashbackTotal = "total";
  /**
   * Besides selecting the mode, the chosen string is passed as the status argument of the cashback
   * request.
   */
  public static String CashbackEarned = "earned";
  public static String CashbackPending = "pending";
  public static String CashbackPaid = "paid";
  
  /**
   * Not sent with the request; it only sets the prefetch threshold in onScroll, 25 / 5 = 5 rows in
   * integer division.
   */
  private static int CASHBACK_PAGE_SIZE = 25;

  private RBSAccount account;
  
  private ListView cashbackList;
  private RBPCashbackAdapter cashbackAdapter;
  /**
   * Replaced in onCreate by the extra; if the extra is absent this becomes null and all four flags
   * end up false.
   */
  private String cashbackStatus = CashbackTotal;
  /**
   * Set in onCreate by comparing the mode string, so at most one flag is true; a mode matching no
   * status leaves every flag false.
   */
  private boolean viewingTotal = true;
  private boolean viewingEarned = false;
  private boolean viewingPending = false;
  private boolean viewingPaid = false;
  
  /**
   * The adapter is built on this same list instance, so appending here and notifying the adapter
   * is enough to update the rows.
   */
  private List<RBSCashback> cashbacks = new ArrayList<RBSCashback>();
  /**
   * Latest successful page, kept only for its links; null until the first page arrives, which
   * disables scroll paging.
   */
  private RBSPagedResponse<List<RBSCashback>> cashbackResponse = null;
  /**
   * Keys of pages already requested: "page=1" for the first page, otherwise the next URL itself;
   * it blocks duplicate requests and tells onPostResume whether loading has started.
   */
  private Set<String> cashbackPages = new HashSet<String>();

  /**
   * The account travels as a serializable extra and is cast back in onCreate; the mode should be
   * one of the four status strings.
   */
  public static Intent createStartActivityIntent(Context context, RBSAccount account, String cashbackView) {
    Intent intent = new Intent(context.getApplicationContext(), RBPTotalCashbackActivity.class);

    intent.putExtra(RBPTotalCashbackActivity.EXTRA_ACCOUNT, account);
    intent.putExtra(RBPTotalCashbackActivity.EXTRA_CASHBACKVIEW, cashbackView);
    
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_totalcashback);

    account = (RBSAccount)getIntent().getSerializableExtra(EXTRA_ACCOUNT);
    cashbackStatus = getIntent().getStringExtra(EXTRA_CASHBACKVIEW);
    
    // Calling equals on the constant keeps these comparisons null-safe when the extra is missing.
    viewingTotal = CashbackTotal.equals(cashbackStatus);
    viewingPaid = CashbackPaid.equals(cashbackStatus);
    viewingEarned = CashbackEarned.equals(cashbackStatus);
    viewingPending = CashbackPending.equals(cashbackStatus);

    // Setup list and adapter
    cashbackList = (ListView)findViewById(R.id.cashbackList);
    cashbackAdapter = new RBPCashbackAdapter(this, R.id.nameText, cashbacks);
    cashbackList.setAdapter(cashbackAdapter);

    cashbackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Start the cashback detail activity
        RBSCashback cashback = (RBSCashback)cashbackList.getItemAtPosition(position);
        Intent intent = RBPCashbackDetailActivity.createStartActivityIntent(RBPTotalCashbackActivity.this, cashback);
        startActivity(intent);
      }});

    cashbackList.setOnScrollListener(new AbsListView.OnScrollListener() {

      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int endPosition = firstVisibleItem + visibleItemCount;
        // Prefetches when fewer than 5 rows lie past the visible end; e.g. 30 rows with 22 first
        // and 4 visible gives 30 - 26 = 4, so the next page is requested. onScroll fires
        // repeatedly, and retrieveTransactions drops the repeat calls.
        if ((totalItemCount - endPosition) < (CASHBACK_PAGE_SIZE / 5)) {
          // Fetch more results when we have limited entries left
          if (cashbackResponse != null && cashbackResponse.getLinks().get("rel=next") != null) {
            String url = cashbackResponse.getLinks().get("rel=next");
            retrieveTransactions(url);
          }
        }
      }});

    // Hide the myCashbackContainer when showing earned or pending cashback
    if (viewingEarned || viewingPending) {
      // Panels are removed with GONE, while the disclosure texts use INVISIBLE so they keep their
      // layout space.
      View myCashbackContainer = findViewById(R.id.myCashbackContainer);
      myCashbackContainer.setVisibility(View.GONE);

      View myCashbackDisclosureText = findViewById(R.id.myCashbackDisclosureText);
      View pendingCashbackDisclosureText = findViewById(R.id.pendingCashbackDisclosureText);
      myCashbackDisclosureText.setVisibility(View.INVISIBLE);
      pendingCashbackDisclosureText.setVisibility(View.INVISIBLE);
    }

    // Hide the pendingCashbackContainer when showing paid cashback
    if (viewingPaid) {
      View pendingCashbackContainer = findViewById(R.id.pendingCashbackContainer);
      pendingCashbackContainer.setVisibility(View.GONE);
      
      View myCashbackDisclosureText = findViewById(R.id.myCashbackDisclosureText);
      View pendingCashbackDisclosureText = findViewById(R.id.pendingCashbackDisclosureText);
      myCashbackDisclosureText.setVisibility(View.INVISIBLE);
      pendingCashbackDisclosureText.setVisibility(View.INVISIBLE);
    }
  }

  @Override
  protected void onPostResume() {
    // Runs on every return to the screen, so the summary and title are redrawn each time, but the
    // list keeps its rows.
    super.onPostResume();

    // Show the users account info
    showAccountInfo();

    // Show the title
    showTitle();

    // Retrieve cashbacks
    if (cashbackPages.size() == 0) {
      // Passing null requests the first page; after a failed first page its key is removed, so the
      // next resume tries again.
      retrieveTransactions(null);
    }
  }

  private void showTitle() {
    TextView titleText = (TextView)findViewById(R.id.titleText);

    // If no flag is set, the title stays as the layout defines it.
    if (viewingTotal) {
      titleText.setText(R.string.totalCashback);
    } else if (viewingPending) {
      titleText.setText(R.string.pendingCashback);
    } else if (viewingEarned) {
      titleText.setText(R.string.nextPaymentTitle);
    } else if (viewingPaid) {
      titleText.setText(R.string.myCashback);
    }
  }

  private void showAccountInfo() {
    // Show the users account info
    TextView myCashbackText = (TextView)findViewById(R.id.myCashbackText);
    TextView nextPaymentValue = (TextView)findViewById(R.id.nextPaymentValue);
    TextView nextPaymentLabel = (TextView)findViewById(R.id.nextPaymentLabel);

    DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(this);
    if (account != null && account.getCashback() != null) {
      RBSCashbackOverview cashback = account.getCashback();
      // The paid amount fills myCashbackText in every mode; the mode only changes which amount is
      // shown as the next payment.
      myCashbackText.setText(moneyFormatter.format(cashback.getPaid()));
      
      // Pending and total show the total amount in "Pending" as the next payment amount.
      nextPaymentValue.setText(moneyFormatter.format((viewingTotal || viewingPending) ? cashback.getPending() : cashback.getNextPaymentAmount()));
      
      // The date is inserted into a string resource that takes a placeholder; with no date, the
      // no-pending text is shown instead.
      if (cashback.getNextPaymentDate() != null) {
        nextPaymentLabel.setText(getString(R.string.nextPayment, dateFormatter.format(cashback.getNextPaymentDate().getTime())));
      } else {
        nextPaymentLabel.setText(R.string.noPendingPayments);
      }
    } else {
      // Without an account or cashback overview, both amounts show a formatted zero.
      myCashbackText.setText(moneyFormatter.format(0L));
      nextPaymentValue.setText(moneyFormatter.format(0L));
      nextPaymentLabel.setText(R.string.noPendingPayments);
    }

    // This resource flag hides the label whatever text was set above.
    if (getResources().getBoolean(R.bool.disablePendingPayments)) {
      nextPaymentLabel.setVisibility(View.GONE);
    }
  }

  private void retrieveTransactions(String nextPageUrl) {
    // The first page is keyed "page=1" even though the request itself passes a null URL.
    final String requestedPage = (nextPageUrl == null) ? "page=1" : nextPageUrl;

    // Checking and adding under one lock lets only the first of several quick scroll callbacks go
    // on to make the request.
    synchronized(cashbackPages) {
      if (cashbackPages.contains(requestedPage)) {
        // We're already requesting this page
        return;
      }

      cashbackPages.add(requestedPage);
    }

    // Make the request
    showActivityProgress(true);
    
    // A null nextPageUrl asks for the first page; the status string filters the results by mode.
    getRBPApplication().getUserManager().cashback(nextPageUrl, this.cashbackStatus, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSCashback>>>() {

      @Override
      public void onSuccess(RBSPagedResponse<List<RBSCashback>> results) {
        // A successful page overwrites cashbackResponse, so the next scroll follows this page's
        // next link.
        showActivityProgress(false);

        // Save the response (for links)
        cashbackResponse = results;

        // Add the transactions to the list
        cashbacks.addAll(results.getValue());
        // Rows are appended in the order responses arrive; the page key stays in the set, which
        // marks the page as loaded.
        cashbackAdapter.notifyDataSetChanged();
      }

      @Override
      public void onFailure(RennozoException ex) {
        // Removing the key below lets a later scroll or resume request the same page again.
        showActivityProgress(false);

        // Remove from the list of pages requested
        cashbackPages.remove(requestedPage);
        
        // Handle the exception
        handleException(ex, false);
      }});
  }
  
  /**
   * Only acts in total mode; it stacks a new instance of this activity in pending mode for the
   * same account, and in other modes the tap does nothing.
   */
  public void pendingCashbackClicked(View view) {
    // From the total view, add the pending cashback view to the view stack
    if (viewingTotal) {
      Intent intent = createStartActivityIntent(RBPTotalCashbackActivity.this, account, CashbackPending);
      startActivity(intent);
    }
  }
  
  /**
   * Same as pendingCashbackClicked, but opens the paid mode.
   */
  public void myCashbackClicked(View view) {
    // From the total view, add the paid cashback view to the view stack
    if (viewingTotal) {
      Intent intent = createStartActivityIntent(RBPTotalCashbackActivity.this, account, CashbackPaid);
      startActivity(intent);
    }
  }
}
