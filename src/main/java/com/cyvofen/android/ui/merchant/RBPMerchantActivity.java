/*
 * Shows one merchant's details, cashback summary and favorite toggle above a paged list of its
 * offers, and hands a favorite change back to the caller when it closes. Offers load in pages:
 * onResume asks for the first page while the list is empty, and the scroll listener asks for the
 * latest response's "rel=next" link as the end of the list nears. retrieveOffers appends each page
 * to the shared offers list that the adapter reads. Keys in dealsPages stop a page from being
 * requested twice and are removed on failure so the page can be retried. A second listener slides
 * the merchant and deals headers up as the list scrolls, over a blank list header of the same
 * height.
 */
package com.cyvofen.android.ui.merchant;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RBPMerchantActivity extends RBPBaseSupportActivity {
    /**
     * Extra key used both when building the start intent and when onCreate reads the merchant back
     * with getSerializableExtra.
     */
    private static String EXTRA_MERCHANT = "merchant";
    public static Intent createStartActivityIntent(Context context, RBSMerchant merchant) {
        Intent intent = new Intent(context.getApplicationContext(), RBPMerchantActivity.class);
        intent.putExtra(EXTRA_MERCHANT, merchant);
        return intent;
    }

    /**
     * Also sets the prefetch threshold: 25 / 5 = 5 rows left below the last visible one.
     */
    private static int DEALS_PAGE_SIZE = 25;

    /**
     * Keeps at most two decimals and drops trailing zeros, e.g. 2.5 gives "2.5" and 3.0 gives "3".
     */
    private static DecimalFormat percentFormatter = new DecimalFormat("#.##");

    private RBSMerchant merchant;
    private List<RBSOffer> offers = new ArrayList<RBSOffer>();
    private RBPDealsAdapter dealsAdapter;
    /**
     * Most recent page received; its "rel=next" link drives the next fetch, and while it is null
     * scrolling never triggers one.
     */
    private RBSPagedResponse<List<RBSOffer>> dealsResponse = null;
    /**
     * Keys of pages already requested or in flight: "page=1" for the first page, otherwise the
     * next-page URL itself.
     */
    private Set<String> dealsPages = new HashSet<String>();
    private LinearLayout merchantHeader;
    private LinearLayout dealsHeader;
    private ListView dealsList;
    /**
     * Set on any favorite toggle, even one later reverted; onBackPressed adds the id and flag to
     * the result only when this is true.
     */
    private boolean favoriteChanged = false;
    /**
     * Pixel height of the merchant header, used both as the spacer row height and as the furthest
     * the headers may slide up.
     */
    private int headerHeight = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant);

        merchant = (RBSMerchant) getIntent().getSerializableExtra(EXTRA_MERCHANT);
        // Without a merchant nothing below can be filled, so the activity closes before touching
        // any view.
        if (merchant == null){
            finish();
            return;
        }

        TextView titleText = (TextView) findViewById(R.id.titleText);
        titleText.setText(merchant.getName());

        TextView percentCashbackText = (TextView) findViewById(R.id.percentCashbackText);
        TextView shopNowButton = (TextView) findViewById(R.id.shopNowButton);
        // The tracking check comes first, so a non-tracking merchant shows the no-tracking message
        // even if it has a cashback rate.
        if (merchant != null && !merchant.isTracking()){
            percentCashbackText.setText(R.string.noCashbackTrackingMessage);
            percentCashbackText.setTextColor(getResources().getColor(R.color.rbp_grey));
            shopNowButton.setText(R.string.shopWithoutCashBack);
        }
        else if (merchant != null && merchant.getCashbackHigh() > 0){
            // A flat rate is formatted as money, otherwise as a percent; "varies" picks the "up
            // to" wording, e.g. a fixed rate of 2.5 gives "2.5% " followed by the capitalized
            // cashback word.
            if (merchant.isCashbackFlatRate()){
                if (merchant.isCashbackVaries()){
                    percentCashbackText.setText(getString(R.string.upToCashBackFlat, RBPTextUtil.getMoneyFormatter(this).format(merchant.getCashbackHigh())));
                }
                else{
                    percentCashbackText.setText(String.format("%s %s", RBPTextUtil.getMoneyFormatter(this).format(merchant.getCashbackHigh()), getString(R.string.cashBackCapitalized)));
                }
            }
            else {
                if (merchant.isCashbackVaries()) {
                    percentCashbackText.setText(getString(R.string.upToCashBack, percentFormatter.format(merchant.getCashbackHigh())));
                } else {
                    percentCashbackText.setText(String.format("%s%% %s", percentFormatter.format(merchant.getCashbackHigh()), getString(R.string.cashBackCapitalized)));
                }
            }
        }
        else{
            percentCashbackText.setText(R.string.noCashbackMessage);
            shopNowButton.setText(R.string.shopWithoutCashBack);
            percentCashbackText.setTextColor(getResources().getColor(R.color.rbp_grey));
        }

        TextView dealsHeaderText = (TextView) findViewById(R.id.dealsHeaderText);
        // Starts from the count carried by the merchant; the first loaded page replaces it with
        // the server's count.
        dealsHeaderText.setText(String.format("%s (%d)", getString(R.string.deals), merchant.getDealCount()));

        NetworkImageView logoImageView = (NetworkImageView) findViewById(R.id.logoImageView);
        if (merchant != null && merchant.getLogoURL() != null){
            logoImageView.setImageUrl(merchant.getLogoURL(), RBPApplication.getInstance().getHttpManager().getImageLoader());
        }

        RBPTextView favoriteButton = (RBPTextView) findViewById(R.id.favoriteButton);
        updateFavoriteButton(merchant, favoriteButton);

        TextView noDealsMessageText = (TextView) findViewById(R.id.noDealsMessageText);

        merchantHeader = (LinearLayout) findViewById(R.id.merchantHeader);
        dealsHeader = (LinearLayout) findViewById(R.id.dealsHeader);

        dealsAdapter = new RBPDealsAdapter(this, R.id.nameText, offers, merchant);
        dealsList = (ListView) findViewById(R.id.dealsList);
        dealsList.setEmptyView(noDealsMessageText);

        // The spacer below has the same height as the merchant header, so the first offer row
        // starts below the header area.
        headerHeight = getResources().getDimensionPixelSize(R.dimen.merchant_header_height);
        LinearLayout viewHeader = new LinearLayout(this);
        viewHeader.setOrientation(LinearLayout.HORIZONTAL);
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, headerHeight);
        viewHeader.setLayoutParams(lp);
        // Passing false makes the spacer unselectable; it still occupies adapter position 0, which
        // getItemAtPosition accounts for in the click handler.
        dealsList.addHeaderView(viewHeader, null, false);
        dealsList.setAdapter(dealsAdapter);

        dealsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RBSOffer offer = (RBSOffer) dealsList.getItemAtPosition(position);


                shopNow(merchant, offer);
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
                // totalItemCount includes the spacer row. onScroll fires many times near the end
                // with the same URL, and retrieveOffers ignores the repeats through dealsPages.
                if ((totalItemCount - lastVisibleItem) < (DEALS_PAGE_SIZE / 5) && dealsResponse != null && dealsResponse.getLinks().get("rel=next") != null) {
                    String url = dealsResponse.getLinks().get("rel=next");
                    retrieveOffers(url);
                }
            }
        });


        dealsList.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            private int currentScrollY = 0;

            // Estimates the scroll offset from the second visible child, assuming all rows share
            // its height, e.g. first visible position 2, child top -30, height 100 gives 30 + 200
            // = 230.
            private int getScroll() {
                int result = 0;
                try{
                    // A count of 1 means only the spacer exists, so the result stays 0.
                    if (dealsList.getCount() > 1) {
                        View c = dealsList.getChildAt(1);
                        // While the spacer is still partly on screen the child's top is positive,
                        // so the offset comes out negative.
                        int scrolly = -c.getTop();
                        int itemHeight = c.getHeight();
                        result = (scrolly + dealsList.getFirstVisiblePosition() * itemHeight);
                    }
                }
                catch (Exception e){
                    // child may be missing; fall back to 0
                }
                return result;
            }

            @Override
            public void onScrollChanged() {
                // dy is measured against the previous callback, because currentScrollY is updated
                // at the end of every call.
                int scrollY = getScroll();
                int dy = scrollY - currentScrollY;
                if (scrollY > currentScrollY) {
                    // Scrolling down moves the headers only while they are not yet fully hidden.
                    dy = merchantHeader.getTranslationY() > -headerHeight ? dy : 0;

                } else if (scrollY < currentScrollY) {
                    // Scrolling up brings the headers back only when the offset is negative (the
                    // spacer is showing again) and they are not already fully shown.
                    dy = scrollY < 0 && merchantHeader.getTranslationY() < 0 ? dy : 0;
                }
                else{
                    dy = 0;
                }
                if (dy != 0){
                    int t = (int) merchantHeader.getTranslationY();
                    int r = t - dy;
                    // Clamps the translation to the range from -headerHeight to 0, e.g. with a
                    // height of 200 and a translation of -180, a dy of 50 gives -230, which is
                    // clamped to -200.
                    r = Math.min(Math.max(r, -headerHeight), 0);
                    merchantHeader.setTranslationY(r);
                    // Both headers move by the same amount so the deals header stays attached to
                    // the merchant header.
                    dealsHeader.setTranslationY(r);
                }
                currentScrollY = scrollY;
            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches only when nothing is loaded, so returning to the screen keeps the pages already
        // shown; a failed first load removed its key, so a later resume retries it.
        if (offers == null || offers.size() == 0){
            retrieveOffers(null);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();

        // The result is always RESULT_OK; without a toggle it carries no extras. With one, it
        // carries the merchant's current flag, which may match the starting value after a revert
        // or a second toggle.
        if (favoriteChanged){
            intent.putExtra("id", merchant.getId());
            intent.putExtra("isFavorite", merchant.isFavorite());
        }

        setResult(RESULT_OK, intent);

        finish();
    }

    @Override
    public void backClicked(View view) {
        onBackPressed();
    }

    @Override
    protected void onLoginChange(Intent data) {
        super.onLoginChange(data);

        // When logged out, every loaded offer is unmarked locally. When logged in, up to 200
        // offers are requested and the returned list is used as the favorited set.
        if (getRBPApplication().getStoreManager().getUserToken() == null){
            clearFavorites();
        }
        else{

            // The request passes a null page URL and does not touch dealsPages, so it runs
            // alongside any paging without blocking it.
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

    /**
     * Offers whose ids appear in the given list are marked and all others are cleared; an empty
     * list clears every flag, and duplicate ids are harmless in the set.
     */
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

    public void shopNowClicked(View view){

        shopNow(merchant);
    }

    private void retrieveOffers(String nextPageUrl){
        String key;
        if (nextPageUrl == null){
            key = "page=1";
        }
        else{
            key = nextPageUrl;
        }

        // The check and the add happen together under the lock, so two calls with the same key
        // cannot both go on to send a request.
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

                // Keeps only the newest response, so its "rel=next" link advances the paging one
                // page at a time.
                dealsResponse = results;
                // Appends instead of replacing, because offers is the list backing the adapter and
                // already holds the earlier pages.
                offers.addAll(results.getValue());

                dealsAdapter.notifyDataSetChanged();


                TextView noDealsMessageText = (TextView) findViewById(R.id.noDealsMessageText);
                // The empty-view text is set only after a response arrives, so no "no deals"
                // message is shown before the first load.
                noDealsMessageText.setText(getString(R.string.noDealsMessage, merchant.getName()));

                TextView dealsHeaderText = (TextView) findViewById(R.id.dealsHeaderText);
                dealsHeaderText.setText(String.format("%s (%d)", getString(R.string.deals), dealsResponse.getCount()));

                // Stores the server count back on the merchant, so anything later reading this
                // merchant sees the updated count.
                merchant.setDealCount(dealsResponse.getCount());
            }

            @Override
            public void onFailure(RennozoException ex) {
                showActivityProgress(false);

                handleException(ex, false);

                // Removing the key lets a later scroll or resume request the same page again.
                dealsPages.remove(requestKey);
            }
        });
    }

    public void shareClicked(View view){
        share(merchant, "Merchant Details");
    }

    public void favoriteClicked(View view){
        final RBPTextView favoriteButton = (RBPTextView) view;

        // The favorite is changed and shown at once, before the server answers; onFailure restores
        // the old value and the button.
        final boolean isFavorite = !merchant.isFavorite();
        merchant.setFavorite(isFavorite);

        updateFavoriteButton(merchant, favoriteButton);

        favoriteChanged = true;

        favorite(merchant, isFavorite, new RBSBaseManager.Listener<Void>() {
            @Override
            public void onSuccess(Void results) {
            }

            @Override
            public void onFailure(RennozoException ex) {
                merchant.setFavorite(!isFavorite);
                updateFavoriteButton(merchant, favoriteButton);

                handleException(ex, true);
            }
        });
    }

    public void aboutClicked(View view){
        Intent intent = RBPMerchantInfoActivity.createStartActivityIntent(this, merchant);
        startActivity(intent);
    }



    private void updateFavoriteButton(RBSMerchant value, RBPTextView favoriteButton){
        // Selected state and icon text both follow the flag, and a null merchant is shown as not a
        // favorite.
        favoriteButton.setSelected(value != null && value.isFavorite());

        if (value != null && value.isFavorite()){
            favoriteButton.setText(R.string.iconFavoriteFilled);
        }
        else{
            favoriteButton.setText(R.string.iconFavorite);
        }
    }

}
