/*
 * Covers the Settings and Help overlays of the home screen through AppDriver helpers: saving email
 * and push preferences, the location service that follows the location setting, expanding help
 * topics, support contacts and policy links. settings opens the Settings overlay and waits for
 * both the fragment and the backend configuration, because contacts, version and policy links
 * depend on it. Screens opened from home are obtained with next, and started reads the URI of the
 * activity an action launched.
 */
package com.cyvofen.android.settings;

import static com.cyvofen.android.account.AppDriver.next;
import static com.cyvofen.android.account.AppDriver.overlay;
import static com.cyvofen.android.account.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Switch;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.account.AppDriver;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.services.location.RBPLocationService;
import com.cyvofen.android.ui.help.RBPHelpActivity;
import com.cyvofen.android.ui.help.RBPHelpFragment;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.settings.RBPEmailSettingsActivity;
import com.cyvofen.android.ui.settings.RBPPushSettingsActivity;
import com.cyvofen.android.ui.settings.RBPSettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {

    private RBPApplication app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.app();
    }

    /** Home with the Settings overlay open and the backend's configuration loaded. */
    private RBPHomeActivity settings() throws Exception {
        RBPHomeActivity home = AppDriver.home();
        home.settingsClicked(new View(home));
        // Both conditions must hold: the fragment is shown at once, but its content relies on
        // configuration fetched from the backend.
        TestBackend.waitFor(() -> overlay(home) instanceof RBPSettingsFragment
                && app.getStoreManager().getConfiguration() != null);
        return home;
    }

    private static Switch toggle(Activity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    private static String started(Activity activity) {
        // Takes the next started activity, so each call consumes one launch.
        return shadowOf(activity).getNextStartedActivity().getData().toString();
    }

    @Test
    public void emailPreferencesSavedAreReadBackFromTheBackend() throws Exception {
        // Email preferences need a signed-in account, so a new one is registered and signed in.
        String email = AppDriver.register("prefs1");
        AppDriver.login(email, "prefs1");
        RBPHomeActivity home = settings();
        home.emailPreferencesClicked(new View(home));
        RBPEmailSettingsActivity prefs = next(home, RBPEmailSettingsActivity.class);
        // Preferences arrive asynchronously; the weekly deals switch turning on shows they have
        // loaded.
        TestBackend.waitFor(() -> toggle(prefs, R.id.weeklyDealsSwitch).isChecked());

        toggle(prefs, R.id.weeklyDealsSwitch).setChecked(false);
        toggle(prefs, R.id.monthlyPaymentSwitch).setChecked(false);
        prefs.saveEmailPreferencesClicked(new View(prefs));
        TestBackend.waitFor(() -> "Preferences saved".equals(ShadowToast.getTextOfLatestToast()));
        // Reading the account back from the backend checks what was sent: the two switched-off
        // flags are false and the three untouched ones stay true.
        RBSAccount saved = TestBackend.<RBSAccount>await(l -> app.getUserManager().account(l));
        assertFalse(saved.isWeeklyDeals() || saved.isMonthlyPayment());
        assertTrue(saved.isShoppingReminder() && saved.isMonthlyBalance() && saved.isRewardsProblem());
    }

    @Test
    public void turningLocationNotificationsOffStopsTheLocationService() throws Exception {
        RBPHomeActivity home = settings();
        // Opening settings starts the location service while location notifications are on.
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RBPLocationService.class.getName(), started.getComponent().getClassName());
        // A created service instance lets the later stop and destroy run on a live service.
        ServiceController<RBPLocationService> service = Robolectric.buildService(RBPLocationService.class, started).create();

        home.pushPreferencesClicked(new View(home));
        RBPPushSettingsActivity push = next(home, RBPPushSettingsActivity.class);
        toggle(push, R.id.locationNotificationSwitch).setChecked(false);
        push.saveNotificationPreferencesClicked(new View(push));
        // The toast, the stored flag and the stop request are all visible right after the save
        // click, with no waiting.
        assertEquals("Preferences saved", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getStoreManager().isLocationNotificationsEnabled());
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        // Switching the setting back on and saving starts the service again.
        toggle(push, R.id.locationNotificationSwitch).setChecked(true);
        push.saveNotificationPreferencesClicked(new View(push));
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void helpTopicExpandsAndCollapses() throws Exception {
        RBPHomeActivity home = AppDriver.home();
        home.helpClicked(new View(home));
        TestBackend.waitFor(() -> overlay(home) instanceof RBPHelpFragment);
        ListView list = (ListView) overlay(home).getView().findViewById(R.id.helpList);
        // The list is filled asynchronously; five child rows mean the topics are bound.
        TestBackend.waitFor(() -> list.getChildCount() == 5);
        View topic = list.getChildAt(1);
        assertEquals("When do I get paid?", text(topic, R.id.headerText));
        View content = topic.findViewById(R.id.contentText);
        // Topic content starts collapsed, and clicking the header toggles it.
        assertEquals(View.GONE, content.getVisibility());
        topic.findViewById(R.id.headerText).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        // A rebind keeps the row as the user left it.
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
        // The rebind may lay the list out again later, so the test waits until the row shows as
        // expanded before collapsing it.
        TestBackend.waitFor(() -> list.getChildAt(1).findViewById(R.id.contentText).getVisibility() == View.VISIBLE);
        list.getChildAt(1).findViewById(R.id.headerText).performClick();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.contentText).getVisibility());
    }

    @Test
    public void supportFromSettingsHelpUsesTheConfiguredContacts() throws Exception {
        RBPHomeActivity home = settings();
        home.settingsHelpClicked(new View(home));
        RBPHelpActivity help = next(home, RBPHelpActivity.class);
        help.supportEmailClicked(new View(help));
        // Support email goes through a chooser whose EXTRA_INTENT is a SENDTO intent with a mailto
        // URI to the configured address.
        Intent mail = shadowOf(help).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());
        help.supportPhoneClicked(new View(help));
        // The phone action launches a tel URI built from the configured number.
        assertEquals("tel:+1 415 555 0100", started(help));
    }

    @Test
    public void settingsShowTheVersionAndOpenThePolicies() throws Exception {
        RBPHomeActivity home = settings();
        assertEquals("1.0", text(overlay(home).getView(), R.id.versionText));
        home.privacyPolicyClicked(new View(home));
        // The privacy policy opens as a page on the test backend's host.
        assertEquals("http://localhost:8089/pages/privacy", started(home));
    }
}
