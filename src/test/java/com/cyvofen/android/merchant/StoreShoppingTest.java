/*
 * Robolectric tests of browsing and shopping a store against TestBackend: the store screen, its
 * paged deals list, product comparison, the shop-now web page with its interstitial, and the
 * logged-out prompt. Tests reach a store through openStore(), which taps a card in home's main
 * list. Most tests log in first by calling the session manager directly rather than through the
 * UI. next() consumes the intent an activity started and builds the target activity from it.
 * Results going back up are replayed with receiveResult. The expected names, prices and counts are
 * the values the backend serves for that store and for the "shoes" search.
 */
package com.cyvofen.android.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.product.RBSProduct;
import com.cyvofen.android.ui.home.RBPDetailInfoActivity;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantDealsActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantInfoActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class StoreShoppingTest {

    private RBPApplication app;

    @BeforeClass
    public static void startBackend() throws Exception {
        TestBackend.start();
    }

    @Before
    public void setUp() {
        app = RBPApplication.getInstance();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        // With onboarding marked viewed, home opens straight to its content instead of the loading
        // screen.
        app.getStoreManager().setOnboardingViewed();
    }

    private void login() throws Exception {
        // Signs in through the session manager with fixed credentials, skipping the login screen.
        TestBackend.<Void>await(l -> app.getSessionManager().login("alice@example.com", "password1", l));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The next started intent is consumed, checked against cls, and used to build and set up that
     * activity.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Home's featured stores, then the first card: Acme Outfitters. */
    private ActivityController<RBPMerchantActivity> openStore() throws Exception {
        RBPHomeActivity home = Robolectric.buildActivity(RBPHomeActivity.class).setup().get();
        final AbsListView stores = (AbsListView) home.findViewById(R.id.mainList);
        // Position 1 is clicked below, so the wait needs more than one item for that position to
        // exist.
        TestBackend.waitFor(() -> stores.getAdapter() != null && stores.getAdapter().getCount() > 1);
        stores.performItemClick(null, 1, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        return Robolectric.buildActivity(RBPMerchantActivity.class, intent).setup();
    }

    private RBPMerchantWebActivity shopFirstStore() throws Exception {
        RBPMerchantActivity merchant = openStore().get();
        merchant.shopNowClicked(merchant.findViewById(R.id.shopNowButton));
        return next(merchant, RBPMerchantWebActivity.class);
    }

    private static String loadedUrl(Activity web) throws Exception {
        final WebView webView = (WebView) web.findViewById(R.id.webView);
        // Waits until the WebView has been asked to load something, because the load may be
        // started asynchronously.
        TestBackend.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void storeScreenShowsNameCashbackAndDealsCount() throws Exception {
        login();
        RBPMerchantActivity merchant = openStore().get();
        View header = merchant.findViewById(R.id.merchantHeader);
        assertEquals("Acme Outfitters", text(merchant.getWindow().getDecorView(), R.id.titleText));
        assertEquals("6% Cash Back", text(header, R.id.percentCashbackText));
        final ListView deals = (ListView) merchant.findViewById(R.id.dealsList);
        // The list reaches seven rows while its header counts six deals.
        TestBackend.waitFor(() -> deals.getCount() == 7);
        assertEquals("Deals (6)", text(merchant.findViewById(R.id.dealsHeader), R.id.dealsHeaderText));
        // Rows 2 and 3 must show two different favorite glyphs, so the favorite state of those
        // deals is reflected per row.
        assertEquals("\u2665", text(deals.getAdapter().getView(2, null, deals), R.id.favoriteButton));
        assertEquals("\u2661", text(deals.getAdapter().getView(3, null, deals), R.id.favoriteButton));

        merchant.aboutClicked(null);
        RBPMerchantInfoActivity info = next(merchant, RBPMerchantInfoActivity.class);
        assertEquals("Everyday clothing and footwear for the whole family.", text(info.getWindow().getDecorView(), R.id.detailText));
    }

    @Test
    public void storeDealsScreenPagesThroughRelNext() throws Exception {
        login();
        RBPMerchantWebActivity web = shopFirstStore();
        web.dealsClicked(null);
        // The deals intent is taken before the page size changes. The page size only has to be set
        // before the deals activity is built.
        Intent intent = shadowOf(web).getNextStartedActivityForResult().intent;
        // A page of 5 makes Acme Outfitters' 6 deals span two pages.
        ReflectionHelpers.setStaticField(RBPMerchantDealsActivity.class, "DEALS_PAGE_SIZE", 5);
        try {
            RBPMerchantDealsActivity deals = Robolectric.buildActivity(RBPMerchantDealsActivity.class, intent).setup().get();
            assertEquals("Acme Outfitters Deals (6)", text(deals.getWindow().getDecorView(), R.id.dealsHeaderText));
            final ListView list = (ListView) deals.findViewById(R.id.dealsList);
            TestBackend.waitFor(() -> list.getCount() == 5);
            // Selecting row 4, the last row of the first page, must pull in the next page. 5 rows
            // plus Acme Outfitters' one remaining deal gives 6.
            list.setSelection(4);
            TestBackend.waitFor(() -> list.getCount() == 6);
        } finally {
            // Restored in finally, so a failure above cannot leave the smaller page size for later
            // tests.
            ReflectionHelpers.setStaticField(RBPMerchantDealsActivity.class, "DEALS_PAGE_SIZE", 25);
        }
    }

    @Test
    public void productComparisonListsItsStoresAndARowShopsThere() throws Exception {
        login();
        RBPHomeActivity home = Robolectric.buildActivity(RBPHomeActivity.class).setup().get();
        ((EditText) home.findViewById(R.id.searchEditText)).setText("shoes");
        // Advances looper time after typing the query, so a search scheduled after input can run.
        idle(700);
        final ListView products = (ListView) home.findViewById(R.id.productsList);
        TestBackend.waitFor(() -> products.getCount() == 1);
        products.performItemClick(null, 0, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        RBPProductComparisonActivity comparison = Robolectric.buildActivity(RBPProductComparisonActivity.class, intent).setup().get();
        View screen = comparison.getWindow().getDecorView();
        assertEquals("Trail Running Shoes", text(screen, R.id.nameText));
        // The range runs from the lowest to the highest store price. Row 0 is the $89.95 offer at
        // 7% cash back.
        assertEquals("$89.95 - $99.99", text(screen, R.id.priceRangeText));
        ListView stores = (ListView) comparison.findViewById(R.id.comparisonsList);
        assertEquals(3, stores.getCount());
        View row = stores.getAdapter().getView(0, null, stores);
        assertEquals("$89.95", text(row, R.id.priceText));
        assertEquals("7%", text(row, R.id.percentCashbackText));

        stores.performItemClick(null, 0, 0);
        // The row click starts the web screen asynchronously. peek waits without consuming, so
        // next() can still take the intent.
        TestBackend.waitFor(() -> shadowOf(comparison).peekNextStartedActivity() != null);
        RBPMerchantWebActivity web = next(comparison, RBPMerchantWebActivity.class);
        assertTrue(loadedUrl(web).contains("/shop/products/4-1?link="));

        comparison.aboutClicked(null);
        RBPDetailInfoActivity about = next(comparison, RBPDetailInfoActivity.class);
        assertEquals("Trail Running Shoes", text(about.getWindow().getDecorView(), R.id.titleText));
    }

    @Test
    public void productPassedWithoutStoresIsFetchedFirst() throws Exception {
        // No login here, so the test waits only for the application token before fetching product
        // "12".
        TestBackend.waitFor(() -> app.getStoreManager().getApplicationToken() != null);
        RBSProduct found = TestBackend.<RBSProduct>await(l -> app.getMerchantManager().product("12", l));
        // The fetched product's store list is emptied before it is passed in. The comparison list
        // reaching one row shows the screen fetched the stores itself.
        found.setMerchants(new ArrayList<>());
        RBPProductComparisonActivity comparison = Robolectric.buildActivity(RBPProductComparisonActivity.class,
                RBPProductComparisonActivity.createStartActivityIntent(app, found)).setup().get();
        final ListView stores = (ListView) comparison.findViewById(R.id.comparisonsList);
        TestBackend.waitFor(() -> stores.getCount() == 1);
    }

    @Test
    public void shopNowLoadsThePurchaseLinkBehindTheInterstitial() throws Exception {
        login();
        RBPMerchantWebActivity web = shopFirstStore();
        View screen = web.getWindow().getDecorView();
        assertTrue(loadedUrl(web).contains("/shop/merchants/1?link="));
        assertEquals("Acme Outfitters", text(screen, R.id.nameText));
        assertEquals("6% cash back", text(screen, R.id.percentCashbackText));
        assertEquals("You will earn 6% cash back", text(screen, R.id.loadingText));
        ArrayList<View> readMore = new ArrayList<>();
        // The read-more view is found by its text, not by an id.
        screen.findViewsWithText(readMore, web.getString(R.string.readMore), View.FIND_VIEWS_WITH_TEXT);
        readMore.get(0).performClick();
        RBPMerchantInfoActivity info = next(web, RBPMerchantInfoActivity.class);
        assertEquals("Everyday clothing and footwear for the whole family.", text(info.getWindow().getDecorView(), R.id.detailText));
        // After 3000ms the interstitial must be gone and the deals count shown in the page.
        idle(3000);
        assertEquals(View.GONE, web.findViewById(R.id.interstitialContainer).getVisibility());
        assertEquals("6 Deals", text(screen, R.id.dealsText));
    }

    @Test
    public void aRecreatedShopScreenStillRevealsThePageAndItsDeals() throws Exception {
        login();
        RBPMerchantActivity merchant = openStore().get();
        merchant.shopNowClicked(merchant.findViewById(R.id.shopNowButton));
        ActivityController<RBPMerchantWebActivity> web = Robolectric.buildActivity(RBPMerchantWebActivity.class,
                shadowOf(merchant).getNextStartedActivity()).setup();
        // The activity is recreated before any looper time passes, so the reveal must work in the
        // new instance.
        web.recreate();
        idle(3000);
        assertEquals(View.GONE, web.get().findViewById(R.id.interstitialContainer).getVisibility());
        assertEquals("6 Deals", text(web.get().getWindow().getDecorView(), R.id.dealsText));
    }

    @Test
    public void shopNowWhenLoggedOutAsksToLogInThenOpensTheStore() throws Exception {
        ActivityController<RBPMerchantActivity> controller = openStore();
        RBPMerchantActivity merchant = controller.get();
        // Shopping while logged out shows a prompt. Its positive button must start onboarding with
        // request code 108.
        merchant.shopNowClicked(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        ShadowActivity.IntentForResult onboarding = shadowOf(merchant).getNextStartedActivityForResult();
        assertEquals(108, onboarding.requestCode);
        assertEquals(RBPOnboardingActivity.class.getName(), onboarding.intent.getComponent().getClassName());

        // The user logs in directly before the result is delivered. The result intent copies the
        // request's extras back, and on resume the store's web page opens with the merchant link.
        login();
        controller.pause();
        shadowOf(merchant).receiveResult(onboarding.intent, Activity.RESULT_OK, new Intent().putExtras(onboarding.intent));
        controller.resume();
        assertTrue(loadedUrl(next(merchant, RBPMerchantWebActivity.class)).contains("/shop/merchants/1?link="));
    }

    @Test
    public void choosingADealWhileShoppingLoadsThatDealsLink() throws Exception {
        login();
        RBPMerchantWebActivity web = shopFirstStore();
        // The first load is waited out, so getLastLoadedUrl() is not null when the later wait
        // calls contains() on it.
        loadedUrl(web);
        web.dealsClicked(null);
        ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        // The deals screen is started for result with request code 103.
        assertEquals(103, started.requestCode);
        Intent intent = started.intent;
        RBPMerchantDealsActivity deals = Robolectric.buildActivity(RBPMerchantDealsActivity.class, intent).setup().get();
        final ListView list = (ListView) deals.findViewById(R.id.dealsList);
        TestBackend.waitFor(() -> list.getCount() == 6);
        // Choosing the deal at position 2 must finish the deals screen. Its result intent is then
        // handed to the web screen, which must load that offer's link.
        list.performItemClick(null, 2, 0);
        assertTrue(deals.isFinishing());
        shadowOf(web).receiveResult(intent, Activity.RESULT_OK, shadowOf(deals).getResultIntent());
        final WebView webView = (WebView) web.findViewById(R.id.webView);
        TestBackend.waitFor(() -> shadowOf(webView).getLastLoadedUrl().contains("/shop/offers/3?link="));
    }

    @Test
    public void backInTheWebPageAsksToConfirm() throws Exception {
        login();
        RBPMerchantWebActivity web = shopFirstStore();
        // Refresh must reload the current page exactly once.
        web.refreshClicked(null);
        assertEquals(1, shadowOf((WebView) web.findViewById(R.id.webView)).getReloadInvocations());

        // Back must not close the page directly. It shows a "Close browser" dialog, and only its
        // positive button finishes the activity.
        web.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Close browser", shadowOf(dialog).getTitle().toString());
        assertFalse(web.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(web.isFinishing());
    }
}
