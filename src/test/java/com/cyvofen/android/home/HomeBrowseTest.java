/*
 * Robolectric tests of Home's browsing lists against the stub backend: featured and A-Z stores,
 * featured deals, categories, coupon copying and store sharing. setUp readies the application and
 * an application token before each test. openHome builds Home into the shared static fields and
 * waits for the merchant database download. list waits for rows before tests read row children by
 * index, where child 0 is the header. Side-index tests tap a letter with touchIndex and check
 * which store becomes the first visible row, with @Config height qualifiers setting the window
 * height.
 */
package com.cyvofen.android.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.category.RBSCategory;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.merchant.RBSOffer;
import com.cyvofen.android.ui.category.RBPCategoryActivity;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

/**
 * Home's browsing jobs: featured stores, A-Z stores, featured deals, categories, coupon codes and
 * sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeBrowseTest {

    /**
     * Shared between helpers and tests; each openHome call replaces home and homeController.
     */
    static RBPApplication app;
    static RBPHomeActivity home;
    static ActivityController<RBPHomeActivity> homeController;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        app = (RBPApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        // Marked seen so Home opens straight to its lists.
        app.getStoreManager().setOnboardingViewed();
        // The app asks for its token on start, which can be before the backend answers.
        TestBackend.<Void>await(l -> app.getSessionManager().applicationToken(l));
    }

    /**
     * Opens Home and waits for the merchant database it downloads.
     */
    static ActivityController<RBPHomeActivity> openHome() throws Exception {
        homeController = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        home = homeController.get();
        // A non-null timestamp marks the database download as finished.
        TestBackend.waitFor(() -> app.getStoreManager().getDatabaseUpdateTimestamp() != null);
        return homeController;
    }

    static void idle() {
        // Runs main-looper work due within the next 500 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Waits until the list with this id shows more than the given number of rows (header included).
     */
    static ListView list(Activity activity, int id, int rows) throws Exception {
        // Strictly more than rows, so a rows value of 1 waits for at least one row past the
        // header. The list may not exist yet either, so both are checked.
        TestBackend.waitFor(() -> activity.findViewById(id) != null && ((ListView) activity.findViewById(id)).getCount() > rows);
        // Idles once more so rows that just arrived are laid out as child views.
        idle();
        return (ListView) activity.findViewById(id);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static String name(ListView list, int position) {
        // Reads the merchant behind a list position, so the position must point at a store row.
        return ((RBSMerchant) list.getItemAtPosition(position)).getName();
    }

    static Intent nextStarted(Activity activity) throws Exception {
        // Peeking waits without taking the intent off the queue; the get then takes it.
        TestBackend.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Registers a new user and signs in, as onboarding would.
     */
    static void signIn() throws Exception {
        final String email = "home" + System.nanoTime() + "@example.com";
        // Registers and then signs in a unique e-mail, both through await, so the session exists
        // before Home opens.
        TestBackend.<Void>await(l -> app.getUserManager().register(email, "secret12", null, l));
        TestBackend.<Void>await(l -> app.getSessionManager().login(email, "secret12", l));
    }

    /**
     * Touches the centre of entry k of a side index, where its letter is drawn.
     */
    static void touchIndex(ViewGroup sideIndex, int k) {
        View letter = sideIndex.getChildAt(k);
        // Aims at the letter's vertical centre: a child with top 40 and height 20 is touched at y
        // 50, with x fixed at 10.
        float y = letter.getTop() + letter.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent; the index acts on the down touch, and idle then lets the jump
        // run.
        sideIndex.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        idle();
    }

    /**
     * Opens Home and switches its stores from Featured to A-Z.
     */
    static ListView openAzStores() throws Exception {
        openHome();
        list(home, R.id.mainList, 1);
        // The toggle gets Home's own browse type label as its source. Afterwards the A-Z rows are
        // in browseList rather than mainList.
        home.toggleStoreViewClicked(home.findViewById(R.id.browseTypeText));
        return list(home, R.id.browseList, 1);
    }

    @Test
    public void featuredStoresLoadPageByPageAndOpenTheStore() throws Exception {
        openHome();
        list(home, R.id.mainList, 1);
        home.storesClicked(null);
        ListView stores = list(home, R.id.mainList, 1);
        // 26 rows are the header plus the first 25 featured stores.
        assertEquals(26, stores.getCount());
        // Child 0 is the header, so child 1 is the first store card.
        View card = stores.getChildAt(1);
        assertEquals("6%", text(card, R.id.percentCashbackText));
        assertEquals(home.getString(R.string.iconFavorite), text(card, R.id.favoriteButton));
        assertEquals(View.VISIBLE, card.findViewById(R.id.shareButton).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.shopNowButton).getVisibility());
        // The image loader hands out its responses after a short delay.
        TestBackend.waitFor(() -> {
            // Idles again on each pass so the delayed image response is delivered and set.
            idle();
            return ((ImageView) stores.getChildAt(1).findViewById(R.id.logoImageView)).getDrawable() != null;
        });

        // Selecting the last row asks for the next page: 26 rows become 29, so the second page
        // adds three stores.
        stores.setSelection(stores.getCount() - 1);
        TestBackend.waitFor(() -> stores.getCount() == 29);
        assertEquals("Solstice Beauty", name(stores, 28));

        // Position 1 is the first store, whose merchant travels as the serializable extra
        // "merchant".
        stores.performItemClick(stores.getChildAt(1), 1, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(RBPMerchantActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Acme Outfitters", ((RBSMerchant) intent.getSerializableExtra("merchant")).getName());
    }

    @Test
    @Config(qualifiers = "h800dp")
    public void azStoresAreSectionedAndTheIndexJumpsToALetter() throws Exception {
        // The tall h800dp window lays out enough rows and index letters for their child views to
        // be checked directly.
        ListView stores = openAzStores();
        // 43 rows are the header plus the A-Z stores.
        assertEquals(43, stores.getCount());
        // After the switch, the label names the way back, Featured.
        assertEquals(home.getString(R.string.featured), text(home.findViewById(R.id.mainHeader), R.id.browseTypeText));
        assertEquals("A", text(stores.getChildAt(1), R.id.headerText));
        // A letter heading shows only on the first store of that letter, so the second A store
        // hides it.
        assertEquals(View.GONE, stores.getChildAt(2).findViewById(R.id.headerText).getVisibility());
        assertEquals("B", text(stores.getChildAt(3), R.id.headerText));

        ViewGroup index = (ViewGroup) home.findViewById(R.id.sideIndex);
        // 27 entries: A to Z at positions 0 to 25 and # at 26, so entry 7 is H and entry 18 is S.
        assertEquals(27, index.getChildCount());
        assertEquals("H", ((TextView) index.getChildAt(7)).getText().toString());
        assertEquals("#", ((TextView) index.getChildAt(26)).getText().toString());
        touchIndex(index, 7);
        // A letter tap scrolls so the first store under that letter becomes the first visible row.
        assertEquals("Harbor Grocers", name(stores, stores.getFirstVisiblePosition()));
        assertEquals("S", ((TextView) index.getChildAt(18)).getText().toString());
        touchIndex(index, 18);
        assertEquals("Saffron Kitchen", name(stores, stores.getFirstVisiblePosition()));

        // Leaving Home within 300 ms of a touch drops the pending jump.
        long now = SystemClock.uptimeMillis();
        // Touches entry 2 just inside its top edge and tears Home down at once. The idle then runs
        // 500 ms, past the 300 ms window, and the test passes as long as nothing throws.
        index.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, index.getChildAt(2).getTop() + 1, 0));
        homeController.pause().stop().destroy();
        idle();
    }

    @Test
    @Config(qualifiers = "h120dp")
    public void aShortWindowStillBuildsTheIndexesAndACategoryIndexJumpsToTheSampledLetter() throws Exception {
        // Runs the A-Z view in a very short h120dp window.
        openAzStores();
        // The A-Z index has less room than the header it skips, and still gets its letters.
        ViewGroup azIndex = (ViewGroup) home.findViewById(R.id.sideIndex);
        // Even here the A-Z index fills with all 27 entries.
        TestBackend.waitFor(() -> azIndex.getChildCount() == 27);

        RBSCategory category = new RBSCategory();
        // The index count below shows that this category's stores span 7 letters.
        category.setId("15");
        ActivityController<RBPCategoryActivity> controller = Robolectric.buildActivity(RBPCategoryActivity.class,
                RBPCategoryActivity.createStartActivityIntent(home, category)).setup();
        ListView stores = list(controller.get(), R.id.storesList, 6);
        ViewGroup index = (ViewGroup) controller.get().findViewById(R.id.sideIndex);
        TestBackend.waitFor(() -> index.getChildCount() == 7);
        // Back on the screen, the laid-out index fits only every second of the 7 letters.
        controller.pause().resume();
        idle();
        // Every second of the 7 letters is kept, at positions 0, 2, 4 and 6, which gives 4
        // entries.
        assertEquals(4, index.getChildCount());
        assertEquals("E", name(stores, 1).substring(0, 1));
        // Entry 1 therefore stands for the third of the 7 letters, here G, while the first store
        // begins with E.
        assertEquals("G", ((TextView) index.getChildAt(1)).getText().toString());
        touchIndex(index, 1);
        // Touching it scrolls to the first store under G.
        assertEquals("G", name(stores, stores.getFirstVisiblePosition()).substring(0, 1));
    }

    @Test
    public void featuredDealsShowTheirDetailsAndATapShopsTheDeal() throws Exception {
        signIn();
        openHome();
        list(home, R.id.mainList, 1);
        home.dealsClicked(null);
        ListView deals = list(home, R.id.dealsList, 1);
        // 18 rows are the header plus 17 deals.
        assertEquals(18, deals.getCount());
        View row = deals.getChildAt(1);
        assertEquals("Percentage Off", text(row, R.id.dealTypeText));
        assertEquals(home.getString(R.string.iconDealPercentOff), text(row, R.id.dealIcon));
        assertEquals("20% off all outerwear", text(row, R.id.descriptionText));
        assertTrue(text(row, R.id.expiryDateText).startsWith("Exp. "));
        assertEquals("WARM20", text(row, R.id.couponCodeText));
        // The cash-back text fills in after the row first shows, so the test waits for it.
        TestBackend.waitFor(() -> text(deals.getChildAt(1), R.id.percentCashbackText).equals("6% cash back"));

        // Tapping a deal opens the merchant web screen directly, carrying both the merchant and
        // the offer as extras.
        deals.performItemClick(row, 1, 0);
        Intent intent = nextStarted(home);
        assertEquals(RBPMerchantWebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Acme Outfitters", ((RBSMerchant) intent.getSerializableExtra("merchant")).getName());
        assertEquals("20% off all outerwear", ((RBSOffer) intent.getSerializableExtra("offer")).getName());
    }

    @Test
    public void categoriesOpenACategoryWithItsStoresAndIndex() throws Exception {
        openHome();
        list(home, R.id.mainList, 1);
        home.categoriesClicked(null);
        ListView categories = list(home, R.id.categoriesList, 1);
        // 24 rows, where child 2 is the second category because child 0 is the header.
        assertEquals(24, categories.getCount());
        View row = categories.getChildAt(2);
        assertEquals("Baby & Kids", text(row, R.id.nameText));
        assertEquals(home.getString(R.string.iconCategoryBaby), text(row, R.id.iconText));
        // The icon's text color must equal the category_icon_1 color resource.
        assertEquals(home.getResources().getColor(R.color.category_icon_1), ((TextView) row.findViewById(R.id.iconText)).getCurrentTextColor());

        // Selecting 14 first brings that row into view; the click then passes only the position,
        // with a null view.
        categories.setSelection(14);
        idle();
        categories.performItemClick(null, 14, 0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        RBPCategoryActivity category = Robolectric.buildActivity(RBPCategoryActivity.class, intent).setup().get();
        assertEquals("Home & Garden", ((TextView) category.findViewById(R.id.titleText)).getText().toString());
        ListView stores = list(category, R.id.storesList, 4);
        // 5 rows, and child 0 already carries heading B, so this list has no separate header row.
        assertEquals(5, stores.getCount());
        assertEquals("B", text(stores.getChildAt(0), R.id.headerText));
        ViewGroup index = (ViewGroup) category.findViewById(R.id.sideIndex);
        TestBackend.waitFor(() -> index.getChildCount() == 5);
        // Entry 2 is H. Tapping it puts position 2 first, the store whose name starts with @ and
        // is filed under H.
        assertEquals("H", ((TextView) index.getChildAt(2)).getText().toString());
        touchIndex(index, 2);
        assertEquals(2, stores.getFirstVisiblePosition());
        assertEquals("@Home Essentials", name(stores, 2));

        // The view passed is child 0 but the position is 2, and the merchant that opens is the one
        // at position 2.
        stores.performItemClick(stores.getChildAt(0), 2, 0);
        intent = shadowOf(category).getNextStartedActivity();
        assertEquals(RBPMerchantActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("@Home Essentials", ((RBSMerchant) intent.getSerializableExtra("merchant")).getName());
    }

    @Test
    public void aTappedCouponCodeIsCopied() throws Exception {
        openHome();
        list(home, R.id.mainList, 1);
        home.dealsClicked(null);
        ListView deals = list(home, R.id.dealsList, 1);
        // Tapping the first deal's coupon area puts its code on the clipboard and shows the copied
        // toast.
        deals.getChildAt(1).findViewById(R.id.couponCodeSubContainer).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("WARM20", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(home.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingAStoreOffersTheBackendShareLink() throws Exception {
        signIn();
        openHome();
        ListView stores = list(home, R.id.mainList, 1);
        // Share on the first store card starts a chooser that wraps an ACTION_SEND intent.
        stores.getChildAt(1).findViewById(R.id.shareButton).performClick();
        Intent chooser = nextStarted(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String url = send.getStringExtra(Intent.EXTRA_TEXT);
        // The shared text is a link on the app's base URL, which the stub server answers.
        assertTrue(url, url.startsWith(app.getBaseUrl()));
        // Fetches the link from the stub server; the \A delimiter reads the whole page as one
        // token.
        try (InputStream in = new URL(url).openStream()) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page, page.contains("Tracked share link"));
            assertTrue(page, page.contains("(Featured Merchants)"));
        }
    }
}
