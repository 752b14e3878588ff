/*
 * Drives the app's push handling end to end under Robolectric. Each test broadcasts a GCM RECEIVE
 * intent with key/value extras, waits for the single notification the app posts, and follows that
 * notification's content intent into the screen it targets. setUp starts the test backend and
 * waits until the app's database holds merchants, because store, offer and product pushes are
 * resolved against that data. The helpers form a chain: push sends the broadcast, opened waits for
 * the message and returns the saved intent, open checks the intent's target class and launches it,
 * and rows reads the list rows. Registration, immutability of the content intent and the cases
 * that must post nothing are checked separately.
 */
package com.cyvofen.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantActivity;
import com.cyvofen.android.ui.merchant.RBPMerchantWebActivity;
import com.cyvofen.android.ui.notification.RBPMerchantListActivity;
import com.cyvofen.android.ui.notification.RBPNotificationWebActivity;
import com.cyvofen.android.ui.notification.RBPOfferListActivity;
import com.cyvofen.android.ui.notification.RBPProductListActivity;
import com.cyvofen.android.ui.product.RBPProductComparisonActivity;
import com.cyvofen.android.ui.settings.RBPPushSettingsActivity;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // A fixed ANDROID_ID makes the device identifier the same in every test run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Blocks until the initial sync has stored at least one merchant; an exception while the
        // database is still being created counts as not ready.
        TestBackend.waitFor(() -> {
            try {
                return RBPApplication.getInstance().getDatabaseManager().getMerchantCount() > 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    /**
     * Extras are read as key, value pairs, so the count must be even: an odd count throws on the
     * last key. The category names this package so that the app's own receiver picks up the
     * broadcast.
     */
    private void push(String... extras) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.addCategory(app.getPackageName());
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        app.sendBroadcast(intent);
    }

    /** Waits for the notification carrying the message and returns the intent it opens. */
    private Intent opened(String message) throws Exception {
        // Waits on both the size and the text, so a notification left by an earlier push in the
        // same test is not mistaken for this one.
        TestBackend.waitFor(() -> shadowOf(notificationManager).size() > 0
                && message.equals(String.valueOf(notification().extras.getCharSequence(Notification.EXTRA_TEXT))));
        // Exactly one entry shows that a later push replaced the earlier notification instead of
        // adding a second one.
        assertEquals(1, shadowOf(notificationManager).size());
        assertEquals(app.getString(R.string.app_name), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The shadow keeps the Intent the PendingIntent was built from, and that Intent is what
        // the test launches.
        return shadowOf(notification().contentIntent).getSavedIntent();
    }

    private Notification notification() {
        // Looks up the notification posted under id 0 with no tag; every push in these tests lands
        // there.
        return shadowOf(notificationManager).getNotification(0);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails fast if the push routed somewhere else, then runs the screen through create, start
        // and resume with the push's extras.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static List<String> rows(ListView list, int textId) throws Exception {
        // Lists load asynchronously, so this waits for the first row before reading; each row is
        // inflated fresh, with no recycled view.
        TestBackend.waitFor(() -> list.getAdapter().getCount() > 0);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            texts.add(((TextView) row.findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static void signInBob() throws Exception {
        TestBackend.<Void>await(l -> RBPApplication.getInstance().getSessionManager().loginGoogle("google:bob@example.com", l));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void registrationIdentifiesVisitorOrAccountAndHandsTheTokenToMixpanel() throws Exception {
        // Uses the same token as the app, so this is the instance the app identifies and registers
        // with.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(app, app.getString(R.string.rbp_mixpanel_token));
        // Before sign-in, the people profile shares the anonymous distinct id.
        assertEquals(mixpanel.getDistinctId(), mixpanel.getPeople().getDistinctId());
        signInBob();
        RBPApplication.getInstance().registerForPushNotifications();
        // After sign-in and registration, the profile is identified by the account's id, which is
        // "2" in the backend data.
        TestBackend.waitFor(() -> "2".equals(mixpanel.getPeople().getDistinctId()));

        // A REGISTRATION broadcast carries the token; the app must hand it to Mixpanel and post no
        // notification for it.
        Intent registration = new Intent("com.google.android.c2dm.intent.REGISTRATION");
        registration.addCategory(app.getPackageName());
        registration.putExtra("registration_id", "push-token-1");
        app.sendBroadcast(registration);
        TestBackend.waitFor(() -> "push-token-1".equals(mixpanel.getPeople().getPushRegistrationId()));
        assertEquals(0, shadowOf(notificationManager).size());
    }

    @Test
    public void storePushOpensTheStoreOrTheListOfStores() throws Exception {
        // Type 1 takes a JSON array under m. One id opens that store directly; two ids open the
        // stores list with both names in order.
        push("mp_message", "Acme sale", "t", "1", "m", "[\"1\"]");
        RBPMerchantActivity store = open(RBPMerchantActivity.class, opened("Acme sale"));
        assertEquals("Acme Outfitters", text(store, R.id.titleText));

        push("mp_message", "Two stores", "t", "1", "m", "[\"1\",\"2\"]");
        RBPMerchantListActivity list = open(RBPMerchantListActivity.class, opened("Two stores"));
        assertEquals(app.getString(R.string.stores), text(list, R.id.titleText));
        assertEquals(Arrays.asList("Acme Outfitters", "Aurora Books"), rows((ListView) list.findViewById(R.id.storesList), R.id.nameText));
    }

    @Test
    public void aPushedNotificationsIntentIsImmutableAndALaterPushUpdatesItRatherThanCancelling() throws Exception {
        push("mp_message", "Acme sale", "t", "1", "m", "[\"1\"]");
        opened("Acme sale");
        PendingIntent first = notification().contentIntent;
        // The first push's content intent must carry the immutable flag.
        assertTrue(shadowOf(first).isImmutable());

        push("mp_message", "Aurora sale", "t", "1", "m", "[\"2\"]");
        opened("Aurora sale");
        // The second push reuses the notification slot, and the first PendingIntent must still be
        // live, so it was updated rather than cancelled and recreated.
        assertFalse(shadowOf(first).isCanceled());
    }

    @Test
    public void offerPushListsTheOffersAndADealCanBeShopped() throws Exception {
        signInBob();

        // Type 2 lists the offers whose ids are under o, in the order given.
        push("mp_message", "New deals", "t", "2", "o", "[\"2\",\"14\"]");
        RBPOfferListActivity offers = open(RBPOfferListActivity.class, opened("New deals"));
        ListView list = (ListView) offers.findViewById(R.id.dealsList);
        assertEquals(Arrays.asList("Free shipping on orders over $50", "Buy one bag of beans, get one free"), rows(list, R.id.descriptionText));

        // Taps the second deal; the web shop screen is started asynchronously, hence the wait.
        shadowOf(list).performItemClick(1);
        TestBackend.waitFor(() -> shadowOf(offers).peekNextStartedActivity() != null);
        Intent shop = shadowOf(offers).getNextStartedActivity();
        assertEquals(RBPMerchantWebActivity.class.getName(), shop.getComponent().getClassName());
    }

    @Test
    public void productPushOpensTheComparisonOrTheListOfProducts() throws Exception {
        // Type 3 with p mirrors the store case: one product opens its comparison, several open the
        // product list.
        push("mp_message", "Pens", "t", "3", "p", "[\"1\"]");
        RBPProductComparisonActivity comparison = open(RBPProductComparisonActivity.class, opened("Pens"));
        assertEquals("Fineliner Pen Set, 10 Colours", text(comparison, R.id.nameText));

        push("mp_message", "Pens and phones", "t", "3", "p", "[\"1\",\"2\"]");
        RBPProductListActivity list = open(RBPProductListActivity.class, opened("Pens and phones"));
        assertEquals(Arrays.asList("Fineliner Pen Set, 10 Colours", "Noise-Cancelling Over-Ear Headphones"),
                rows((ListView) list.findViewById(R.id.productsList), R.id.nameText));
    }

    @Test
    public void pagePushOpensThePageAndOtherPushesOpenTheApp() throws Exception {
        // Type 4 opens the URL under u in a web screen titled by c.
        push("mp_message", "Read this", "t", "4", "u", "http://127.0.0.1:8089/pages/news", "c", "News");
        RBPNotificationWebActivity page = open(RBPNotificationWebActivity.class, opened("Read this"));
        assertEquals("News", text(page, R.id.titleText));
        assertEquals("http://127.0.0.1:8089/pages/news", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());

        // A push without t, and one with an unhandled type such as 9, both fall back to the home
        // screen.
        push("mp_message", "Hello");
        assertEquals(RBPHomeActivity.class.getName(), opened("Hello").getComponent().getClassName());
        push("mp_message", "Hello again", "t", "9");
        assertEquals(RBPHomeActivity.class.getName(), opened("Hello again").getComponent().getClassName());
    }

    @Test
    public void nothingIsPostedWithPushOffOrAMalformedStoreList() throws Exception {
        // A truncated array, an empty array and a blank value under m must each be dropped without
        // posting.
        push("mp_message", "Broken", "t", "1", "m", "[\"1\",");
        push("mp_message", "Empty", "t", "1", "m", "[]");
        push("mp_message", "Blank", "t", "1", "m", "");

        // Push is then switched off and saved; after that, even a valid store push and a plain
        // message must post nothing.
        RBPPushSettingsActivity settings = Robolectric.buildActivity(RBPPushSettingsActivity.class).setup().get();
        ((Switch) settings.findViewById(R.id.pushNotificationsSwitch)).setChecked(false);
        settings.saveNotificationPreferencesClicked(null);
        push("mp_message", "Acme sale", "t", "1", "m", "[\"1\"]");
        push("mp_message", "Hello");

        // When nothing is posted there is no event to wait for, so the test keeps calling waitFor
        // for one second of wall time before checking that the manager is still empty.
        long until = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < until) {
            TestBackend.waitFor(() -> true);
        }
        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}
