/*
 * Shows a paged list of the referrals made by an account, loading more pages as the user scrolls
 * near the end. The account arrives as a serializable intent extra set by
 * createStartActivityIntent. onPostResume fetches the first page once, and the scroll listener
 * fetches the page named by the last response's "rel=next" link. retrieveReferrals records each
 * page key in referralPages before it sends a request, so a page already asked for is skipped, and
 * it drops the key on failure so the page can be asked for again. Each page that loads is appended
 * to the list that backs the adapter.
 */
package com.cyvofen.android.ui.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSReferral;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPAcceptedInvitesActivity extends RBPBaseDialogActivity {

	/**
	 * Used here only to derive the scroll threshold: 25 / 5 = 5 rows from the end.
	 */
	private static int REFERRAL_PAGE_SIZE = 25;

	private static String EXTRA_ACCOUNT = "account";

	public static Intent createStartActivityIntent(Context context, RBSAccount account) {
        Intent intent = new Intent(context.getApplicationContext(), RBPAcceptedInvitesActivity.class);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }
	
	private RBSAccount account;
	private ListView referralList;
	private RBPReferralAdapter referralAdapter;
	/**
	 * The adapter is given this same list instance, so appending to it and then calling
	 * notifyDataSetChanged updates the view; replacing the list would break that link.
	 */
	private List<RBSReferral> referrals = new ArrayList<RBSReferral>();
	/**
	 * Latest page response; it stays null until the first page arrives, so scrolling before then
	 * requests nothing.
	 */
	private RBSPagedResponse<List<RBSReferral>> referralResponse = null;	
	/**
	 * Keys of pages requested or loaded: "page=1" for the first page, otherwise the next-page URL.
	 * When it is empty, nothing has been requested yet.
	 */
	private Set<String> referralPages = new HashSet<String>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acceptedinvites);
        
        account = (RBSAccount) getIntent().getSerializableExtra(EXTRA_ACCOUNT);
        
        referralList = (ListView)findViewById(R.id.referralList);
        referralAdapter = new RBPReferralAdapter(this, R.id.nameText, referrals);
        referralList.setAdapter(referralAdapter);
        
        referralList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				int lastVisibleItem = firstVisibleItem + visibleItemCount;
				// Example: first=18 and visible=7 give last=25; with total=28 the gap of 3 is
				// under 5, so the next page is requested. onScroll fires repeatedly, and the key
				// check in retrieveReferrals drops the repeats.
				if (totalItemCount - lastVisibleItem < REFERRAL_PAGE_SIZE / 5) {
					if (referralResponse != null && referralResponse.getLinks().get("rel=next") != null) {
						String url = referralResponse.getLinks().get("rel=next");
						retrieveReferrals(url);
					}
				}
			}
        	
        });
    }
    
    @Override
    protected void onPostResume() {
    	super.onPostResume();
    	
    	// Runs on every resume. The size check stops a return to this screen from reloading page
    	// one, but it retries page one if the first attempt failed and its key was removed.
    	if (referralPages.size() == 0) {
    		retrieveReferrals(null);
    	}
    }
    
    private void retrieveReferrals(String nextPageUrl) {
    	
    	// A null URL means the first page, so that page is tracked under the fixed key "page=1".
    	final String key = (nextPageUrl == null ? "page=1" : nextPageUrl);
    	
    	// Adding the key before the request marks the page as in flight, so scroll events during
    	// the request return early.
    	synchronized(referralPages) {
    		if (referralPages.contains(key)) {
    			return;
    		}
    		referralPages.add(key);
    	}
    	
    	showActivityProgress(true);
    	
		getRBPApplication().getUserManager().referrals(nextPageUrl, account, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSReferral>>>() {
			
			@Override
			public void onSuccess(RBSPagedResponse<List<RBSReferral>> results) {
				RBPAcceptedInvitesActivity.this.showActivityProgress(false);
				
				// Replaced on each success, so the next link followed is the one from the page
				// loaded last.
				referralResponse = results;
				
				// A missing or empty page attaches the empty view. The ListView shows that view
				// only while the adapter has no rows, so earlier pages stay visible.
				if (results.getValue() == null || results.getValue().size() == 0) {
					referralList.setEmptyView(findViewById(R.id.noResultsMessageText));
				}
				else {
					referrals.addAll(results.getValue());
				}
				
				referralAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFailure(RennozoException ex) {
				RBPAcceptedInvitesActivity.this.showActivityProgress(false);
				// Removing the key lets a later scroll or resume request the same page again.
				referralPages.remove(key);
				RBPAcceptedInvitesActivity.this.handleException(ex, false);
			}
		});
    }
}
