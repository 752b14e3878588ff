/*
 * Robolectric tests for the favorite hearts on Home's store and deal rows and the Favorites
 * screen's store, deal and product lists, all run against TestBackend. The setup reuses
 * HomeBrowseTest's setup and its static helpers and shared `home` and `app`, so each test drives
 * the same Home activity those helpers open. The tests change favorites through the UI or through
 * the merchant manager, then check both what the rows show and what the backend returns. A revoked
 * token makes the backend refuse calls, so the error paths can be tested.
 */
package com.cyvofen.android.home;

import static com.cyvofen.android.home.HomeBrowseTest.app;
import static com.cyvofen.android.home.HomeBrowseTest.home;
import static com.cyvofen.android.home.HomeBrowseTest.idle;
import static com.cyvofen.android.home.HomeBrowseTest.list;
import static com.cyvofen.android.home.HomeBrowseTest.name;
import static com.cyvofen.android.home.HomeBrowseTest.nextStarted;
import static com.cyvofen.android.home.HomeBrowseTest.signIn;
import static com.cyvofen.android.home.HomeBrowseTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cyvofen.android.R;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.favorites.RBPDealsByStoreActivity;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * Home's favorites: hearts on stores and deals, the Favorites lists, and hearts following sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFavoritesTest {

    @Before
    public void setUp() throws Exception {
        new HomeBrowseTest().setUp();
    }

    /**
     * Converts an adapter position to a child index, because a ListView's children cover only the
     * visible rows; with the first visible position at 0, position 1 reads child 1.
     */
    private static String heart(ListView list, int position) {
        return text(list.getChildAt(position - list.getFirstVisiblePosition()), R.id.favoriteButton);
    }

    /**
     * Uses the same position-to-child conversion as heart(), so a click and the read after it hit
     * the same row.
     */
    private static void clickHeart(ListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.favoriteButton).performClick();
    }

    /**
     * The number of the signed-in user's favorite stores or deals, as the backend has them.
     */
    private static int favoriteCount(boolean stores) throws Exception {
        // Counts only what one page-0 request of size 200 returns to the awaited callback; waitFor
        // callers poll this until the backend has caught up with a heart tap.
        if (stores) {
            return TestBackend.<RBSPagedResponse<List<RBSMerchant>>>await(l -> app.getMerchantManager().merchants(0, 200, false, true, false, null, null, l)).getValue().size();
        }
        return TestBackend.<RBSPagedResponse<List<RBSOffer>>>await(l -> app.getMerchantManager().offers(0, 200, false, true, null, null, l)).getValue().size();
    }

    /**
     * A token with a refresh token the backend rejects; the tests below install it to make the
     * next request fail while the session still looks signed in.
     */
    private static RBSToken revoked() {
        RBSToken revoked = new RBSToken();
        revoked.setAccessToken("revoked");
        revoked.setRefreshToken("revoked");
        revoked.setExpiresIn(3600);
        return revoked;
    }

    /**
     * idle() follows the tab switch so the caller reads views after the switch has been processed.
     */
    private static void tab(int id) {
        home.tabClicked(home.findViewById(id));
        idle();
    }

    /**
     * The null check is needed because a tab's empty-state view may not be inflated yet when
     * polling starts.
     */
    private static void waitForVisible(int id) throws Exception {
        TestBackend.waitFor(() -> home.findViewById(id) != null && home.findViewById(id).getVisibility() == View.VISIBLE);
    }

    @Test
    public void favoritingAStoreShowsItInFavoritesAndUnfavoritingRemovesIt() throws Exception {
        signIn();
        HomeBrowseTest.openHome();
        // Home's own list must be up before Favorites is opened, or favoritesClicked acts on a
        // screen still loading.
        list(home, R.id.mainList, 1);
        home.favoritesClicked(null);
        waitForVisible(R.id.noFavoriteMerchantsText);
        assertEquals(home.getString(R.string.favorites), text(home.findViewById(R.id.actionBarLayout), R.id.titleText));
        tab(R.id.dealsTabButton);
        waitForVisible(R.id.noFavoriteDealsText);
        tab(R.id.productsTabButton);
        waitForVisible(R.id.noFavoriteProductsText);

        home.storesClicked(null);
        ListView stores = list(home, R.id.mainList, 1);
        // The heart fills at once on tap; the backend write finishes later, hence the separate
        // wait on favoriteCount.
        clickHeart(stores, 1);
        assertEquals(home.getString(R.string.iconFavoriteFilled), heart(stores, 1));
        TestBackend.waitFor(() -> favoriteCount(true) == 1);

        home.favoritesClicked(null);
        ListView favorites = list(home, R.id.mainList, 1);
        // One favorite gives a count of 2: the store sits at position 1, matching the row index
        // used with every helper here.
        assertEquals(2, favorites.getCount());
        assertEquals("Acme Outfitters", name(favorites, 1));
        assertEquals(home.getString(R.string.iconFavoriteFilled), heart(favorites, 1));
        clickHeart(favorites, 1);
        assertEquals(home.getString(R.string.iconFavorite), heart(favorites, 1));
        // Unfavoriting from the Favorites list leaves the row in place and animates it rather than
        // dropping it at once.
        assertNotNull(favorites.getChildAt(1).findViewById(R.id.storeView).getAnimation());
        TestBackend.waitFor(() -> favoriteCount(true) == 0);

        // Leaving for Stores and coming back forces the Favorites list to reload, which now shows
        // the empty state.
        home.storesClicked(null);
        list(home, R.id.mainList, 1);
        home.favoritesClicked(null);
        waitForVisible(R.id.noFavoriteMerchantsText);
    }

    @Test
    public void favoriteStoresStayTheOnlyListWhenHomeIsRecreated() throws Exception {
        signIn();
        // Favorites store 1 through the manager before Home opens, so the first Favorites load
        // already has one store.
        TestBackend.<Void>await(l -> app.getMerchantManager().favoriteMerchant("1", true, l));
        ActivityController<RBPHomeActivity> controller = HomeBrowseTest.openHome();
        list(home, R.id.mainList, 1);
        home.favoritesClicked(null);
        assertEquals(2, list(home, R.id.mainList, 1).getCount());

        controller.recreate();
        ViewGroup container = (ViewGroup) controller.get().findViewById(R.id.fragmentContainer);
        ListView favorites = list(controller.get(), R.id.mainList, 1);
        // A single child in the container proves recreation restored one Favorites list and did
        // not add a second on top.
        assertEquals(1, container.getChildCount());
        assertEquals(2, favorites.getCount());
        assertEquals("Acme Outfitters", name(favorites, 1));
    }

    @Test
    public void favoriteProductsLoadOnResumeAfterAFailedFirstRequest() throws Exception {
        signIn();
        TestBackend.<Void>await(l -> app.getMerchantManager().favoriteProduct("1", true, l));
        RBSToken token = app.getStoreManager().getUserToken();
        ActivityController<RBPHomeActivity> controller = HomeBrowseTest.openHome();
        list(home, R.id.mainList, 1);
        home.favoritesClicked(null);
        // Opening the products tab after installing the revoked token makes its first request
        // fail.
        list(home, R.id.mainList, 0);
        app.getStoreManager().setUserToken(revoked());
        tab(R.id.productsTabButton);
        View noProducts = home.findViewById(R.id.noFavoriteProductsText);
        // The products list is found through the empty-state view's parent because several lists
        // share the mainList id.
        ListView products = (ListView) ((View) noProducts.getParent()).findViewById(R.id.mainList);
        // Time for the refused request to come back.
        Thread.sleep(1500);
        idle();

        app.getStoreManager().setUserToken(token);
        // With the good token back, pause then resume must retry the load; a count of 2 means the
        // one favorite product arrived.
        controller.pause().resume();
        TestBackend.waitFor(() -> products.getCount() == 2);
    }

    @Test
    public void aFavoriteDealShowsUnderItsStoreInFavorites() throws Exception {
        signIn();
        HomeBrowseTest.openHome();
        list(home, R.id.mainList, 1);
        home.dealsClicked(null);
        ListView deals = list(home, R.id.dealsList, 1);
        clickHeart(deals, 1);
        assertEquals(home.getString(R.string.iconFavoriteFilled), heart(deals, 1));
        TestBackend.waitFor(() -> favoriteCount(false) == 1);

        home.favoritesClicked(null);
        // The Favorites deals tab first shows a recent list, whose header offers the by-store
        // view.
        list(home, R.id.mainList, 0);
        tab(R.id.dealsTabButton);
        ListView recent = list(home, R.id.dealsList, 1);
        assertEquals("20% off all outerwear", ((RBSOffer) recent.getItemAtPosition(1)).getName());
        assertEquals(home.getString(R.string.byStore), text(home.findViewById(R.id.mainHeader), R.id.browseTypeText));

        // Toggling regroups favorite deals by store; the row name carries the deal count, so one
        // deal reads "(1)".
        home.toggleStoreViewClicked(home.findViewById(R.id.browseTypeText));
        ListView byStore = list(home, R.id.mainList, 1);
        assertEquals(2, byStore.getCount());
        assertEquals("Acme Outfitters (1)", text(byStore.getChildAt(1), R.id.nameText));
        // The store row click starts RBPDealsByStoreActivity; the test builds it from that intent
        // to check that it lists the store's single deal.
        byStore.performItemClick(byStore.getChildAt(1), 1, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        Activity store = Robolectric.buildActivity(RBPDealsByStoreActivity.class, intent).setup().get();
        assertEquals("Acme Outfitters", ((android.widget.TextView) store.findViewById(R.id.titleText)).getText().toString());
        ListView storeDeals = list(store, R.id.dealsList, 0);
        assertEquals(1, storeDeals.getCount());
        storeDeals.performItemClick(storeDeals.getChildAt(0), 0, 0);
        // The deal row opens RBPMerchantWebActivity, with the offer passed as a serializable
        // extra.
        intent = nextStarted(store);
        assertEquals(RBPMerchantWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("20% off all outerwear", ((RBSOffer) intent.getSerializableExtra("offer")).getName());
    }

    @Test
    public void heartsFollowSigningInAndOut() throws Exception {
        // The email is kept so the same user can log in again after logout clears the session.
        signIn();
        String email = app.getStoreManager().getUsername();
        TestBackend.<Void>await(l -> app.getMerchantManager().favoriteMerchant("1", true, l));
        app.getSessionManager().logout();

        ActivityController<RBPHomeActivity> controller = HomeBrowseTest.openHome();
        ListView stores = list(home, R.id.mainList, 1);
        // Signed out, the heart is empty even though the backend holds store 1 as a favorite.
        assertEquals(home.getString(R.string.iconFavorite), heart(stores, 1));

        Intent onboarding = settingsLoginButton(controller);
        TestBackend.<Void>await(l -> app.getSessionManager().login(email, "secret12", l));
        // The login happens outside the UI, then onboarding returns RESULT_OK and Home resumes,
        // which must refresh the hearts to filled.
        shadowOf(home).receiveResult(onboarding, Activity.RESULT_OK, new Intent());
        controller.resume();
        TestBackend.waitFor(() -> heart(list(home, R.id.mainList, 1), 1).equals(home.getString(R.string.iconFavoriteFilled)));

        onboarding = settingsLoginButton(controller);
        // Signed in, the button logs out; cancelling the onboarding it opens still leaves no
        // token, and the hearts empty.
        shadowOf(home).receiveResult(onboarding, Activity.RESULT_CANCELED, null);
        controller.resume();
        assertNull(app.getStoreManager().getUserToken());
        assertEquals(home.getString(R.string.iconFavorite), heart(list(home, R.id.mainList, 1), 1));
    }

    /**
     * Taps Settings' log in / log out button, which opens onboarding over Home.
     */
    private static Intent settingsLoginButton(ActivityController<RBPHomeActivity> controller) {
        // Pausing before the result is read pairs with the caller's later resume, so Home goes
        // through onResume after the result arrives.
        home.settingsClicked(null);
        idle();
        home.findViewById(R.id.logoutButton).performClick();
        controller.pause();
        return shadowOf(home).getNextStartedActivityForResult().intent;
    }

    @Test
    public void cancellingTheLoginGateLeavesTheHeartEmpty() throws Exception {
        // No signIn here, so a heart tap raises a login prompt instead of calling the backend.
        HomeBrowseTest.openHome();
        ListView stores = list(home, R.id.mainList, 1);
        clickHeart(stores, 1);
        // The negative button declines the prompt; neither the row nor the RBSMerchant item may be
        // left marked as a favorite.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(home.getString(R.string.iconFavorite), heart(stores, 1));
        assertEquals(false, ((RBSMerchant) stores.getItemAtPosition(1)).isFavorite());
    }

    @Test
    public void aHeartTurnsBackWhenTheBackendRefusesIt() throws Exception {
        signIn();
        HomeBrowseTest.openHome();
        ListView stores = list(home, R.id.mainList, 1);
        app.getStoreManager().setUserToken(revoked());

        // The heart fills optimistically; after the revoked token's request is refused, both the
        // icon and the model revert.
        clickHeart(stores, 1);
        assertEquals(home.getString(R.string.iconFavoriteFilled), heart(stores, 1));
        TestBackend.waitFor(() -> heart(stores, 1).equals(home.getString(R.string.iconFavorite)));
        assertEquals(false, ((RBSMerchant) stores.getItemAtPosition(1)).isFavorite());
    }
}
