/*
 * Dialog that lists a merchant's offers in pages and returns the tapped offer to the caller. It
 * uses the same scheme as the merchant screen. onResume loads the first page while the list is
 * empty. The scroll listener follows the latest response's "rel=next" link when fewer than five
 * rows remain below the last visible one. retrieveOffers appends each page to the list that backs
 * the adapter. dealsPages holds the requested keys so no page is fetched twice, and a key is
 * dropped on failure so the page can be retried. A login change either clears all favorite flags
 * or sets them from a list of up to 200 offers fetched from the server.
 */
package com.cyvofen.android.ui.merchant;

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
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseDialogActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPMerchantDealsActivity extends RBPBaseDialogActivity {
    private static String EXTRA_MERCHANT = "merchant";
    /**
     * Public so the caller can read the chosen offer from the result intent under this key.
     */
    public static String EXTRA_OFFER = "offer";

    public static Intent createStartActivityIntent(Context context, RBSMerchant merchant) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMerchantDealsActivity.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);
        return intent;
    }

    private static int DEALS_PAGE_SIZE = 25;

    private RBSMerchant merchant;
    private List<RBSOffer> offers = new ArrayList<RBSOffer>();
    private RBPDealsAdapter dealsAdapter;
    private RBSPagedResponse<List<RBSOffer>> dealsResponse = null;
    /**
     * Holds "page=1" or a next-page URL for each page requested or in flight.
     */
    private Set<String> dealsPages = new HashSet<String>();
    private ListView dealsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchantdeals);

        merchant = (RBSMerchant) getIntent().getSerializableExtra(EXTRA_MERCHANT);

        dealsAdapter = new RBPDealsAdapter(this, R.id.nameText, offers, merchant);
        dealsList = (ListView) findViewById(R.id.dealsList);
        dealsList.setAdapter(dealsAdapter);

        dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Closing with RESULT_OK and the offer is the only way this screen returns a
                // selection; dealsCloseClicked finishes without setting a result.
                RBSOffer offer = (RBSOffer) dealsList.getItemAtPosition(position);


                Intent intent = new Intent();
                intent.putExtra(EXTRA_OFFER, offer);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        dealsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // required for the interface
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                int lastVisibleItem = firstVisibleItem + visibleItemCount;
                // With a page size of 25 the threshold is 25 / 5 = 5 rows; repeated calls for the
                // same URL are ignored by retrieveOffers.
                if ((totalItemCount - lastVisibleItem) < (DEALS_PAGE_SIZE / 5) && dealsResponse != null && dealsResponse.getLinks().get("rel=next") != null) {
                    String url = dealsResponse.getLinks().get("rel=next");
                    retrieveOffers(url);
                }
            }
        });

        TextView dealsHeaderText = (TextView) findViewById(R.id.dealsHeaderText);

        // Unlike the header count, the list always uses the merchant's id, in both offer requests.
        if (merchant != null) {
            // Uses the count carried by the merchant; loaded pages do not update this header.
            String dealsHeaderString = getResources().getString(R.string.dealsHeader, merchant.getName(), merchant.getDealCount());
            dealsHeaderText.setText(dealsHeaderString);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (offers == null || offers.size() == 0){
            retrieveOffers(null);
        }
    }

    @Override
    protected void onLoginChange(Intent data) {
        super.onLoginChange(data);

        if (getRBPApplication().getStoreManager().getUserToken() == null){
            clearFavorites();
        }
        else{

            // The returned offers are treated as the favorited set; on failure the existing flags
            // stay as they are.
            RBPApplication.getInstance().getMerchantManager().offers(0, 200, false, true, merchant.getId(), null, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() {
                @Override
                public void onSuccess(RBSPagedResponse<List<RBSOffer>> results) {
                    updateFavoriteFlags(results.getValue());
                }

                @Override
                public void onFailure(RennozoException ex) {
                    // Just leave favorites as whatever loaded previously
                }
            });
        }
    }


    private void clearFavorites(){
        for(RBSOffer offer : offers){
            offer.setFavorite(false);
        }
        dealsAdapter.notifyDataSetChanged();
    }

    private void updateFavoriteFlags(List<RBSOffer> favoritedOffers){
        Set<String> favoritedIds = new HashSet<>();

        for(RBSOffer favoritedOffer : favoritedOffers){
            favoritedIds.add(favoritedOffer.getId());
        }

        for(RBSOffer offer : offers){
            if (favoritedIds.contains(offer.getId())){
                offer.setFavorite(true);
            }
            else{
                offer.setFavorite(false);
            }
        }

        dealsAdapter.notifyDataSetChanged();
    }

    public void dealsCloseClicked(View view){
        finish();
    }

    private void retrieveOffers(String nextPageUrl){
        String key;
        if (nextPageUrl == null){
            key = "page=1";
        }
        else{
            key = nextPageUrl;
        }

        // Checking and adding under one lock stops two calls with the same key from both sending a
        // request.
        synchronized(dealsPages){
            if (dealsPages.contains(key)){
                return;
            }
            dealsPages.add(key);
        }

        showActivityProgress(true);

        final String requestKey = key;
        getRBPApplication().getMerchantManager().offers(0, DEALS_PAGE_SIZE, false, false, merchant.getId(), nextPageUrl, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSOffer>>>() {
            @Override
            public void onSuccess(RBSPagedResponse<List<RBSOffer>> results) {
                showActivityProgress(false);

                dealsResponse = results;
                // Appends to the list the adapter reads and keeps the newest response, so its next
                // link moves paging forward one page.
                offers.addAll(results.getValue());

                dealsAdapter.notifyDataSetChanged();

            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);

                handleException(ex, false);

                // Dropping the key lets a later scroll or resume request the page again.
                dealsPages.remove(requestKey);
            }
        });
    }

}
