package com.cyvofen.android.settings;

import static com.cyvofen.android.account.AppDriver.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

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

    private RBPHomeActivity settings() throws Exception {
        RBPHomeActivity home = AppDriver.home();
        home.settingsClicked(new View(home));
        TestBackend.waitFor(() -> AppDriver.overlay(home) instanceof RBPSettingsFragment);
        return home;
    }

    private static Switch toggle(android.app.Activity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    @Test
    public void emailPreferencesSavedAreReadBackFromTheBackend() throws Exception {
        String email = AppDriver.register("prefs1");
        AppDriver.login(email, "prefs1");
        RBPHomeActivity home = settings();
        home.emailPreferencesClicked(new View(home));
        RBPEmailSettingsActivity prefs = next(home, RBPEmailSettingsActivity.class);
        TestBackend.waitFor(() -> toggle(prefs, R.id.weeklyDealsSwitch).isChecked());
        assertTrue(toggle(prefs, R.id.problemWithYourRewardsSwitch).isChecked());

        toggle(prefs, R.id.weeklyDealsSwitch).setChecked(false);
        toggle(prefs, R.id.monthlyPaymentSwitch).setChecked(false);
        prefs.saveEmailPreferencesClicked(new View(prefs));
        TestBackend.waitFor(() -> "Preferences saved".equals(ShadowToast.getTextOfLatestToast()));

        RBSAccount saved = AppDriver.<RBSAccount>await(l -> app.getUserManager().account(l));
        assertFalse(saved.isWeeklyDeals());
        assertFalse(saved.isMonthlyPayment());
        assertTrue(saved.isShoppingReminder() && saved.isMonthlyBalance() && saved.isRewardsProblem());
        RBPEmailSettingsActivity again = Robolectric.buildActivity(RBPEmailSettingsActivity.class).setup().get();
        TestBackend.waitFor(() -> toggle(again, R.id.shoppingRemindersSwitch).isChecked());
        assertFalse(toggle(again, R.id.weeklyDealsSwitch).isChecked());
        assertFalse(toggle(again, R.id.monthlyPaymentSwitch).isChecked());
    }

    @Test
    public void turningLocationNotificationsOffStopsTheLocationService() throws Exception {
        RBPHomeActivity home = settings();
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RBPLocationService.class.getName(), started.getComponent().getClassName());
        ServiceController<RBPLocationService> service = Robolectric.buildService(RBPLocationService.class, started).create();

        home.pushPreferencesClicked(new View(home));
        RBPPushSettingsActivity push = next(home, RBPPushSettingsActivity.class);
        assertTrue(toggle(push, R.id.pushNotificationsSwitch).isChecked());
        toggle(push, R.id.locationNotificationSwitch).setChecked(false);
        push.saveNotificationPreferencesClicked(new View(push));
        assertEquals("Preferences saved", ShadowToast.getTextOfLatestToast());
        assertFalse(app.getStoreManager().isLocationNotificationsEnabled());
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();

        toggle(push, R.id.locationNotificationSwitch).setChecked(true);
        push.saveNotificationPreferencesClicked(new View(push));
        assertTrue(app.getStoreManager().isLocationNotificationsEnabled());
        assertEquals(RBPLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void helpTopicExpandsAndCollapses() throws Exception {
        RBPHomeActivity home = AppDriver.home();
        home.helpClicked(new View(home));
        TestBackend.waitFor(() -> AppDriver.overlay(home) instanceof RBPHelpFragment);
        ListView list = (ListView) AppDriver.overlay(home).getView().findViewById(R.id.helpList);
        TestBackend.waitFor(() -> list.getChildCount() == 5);
        View topic = list.getChildAt(1);
        assertEquals("When do I get paid?", ((TextView) topic.findViewById(R.id.headerText)).getText().toString());
        View content = topic.findViewById(R.id.contentText);
        assertEquals(View.GONE, content.getVisibility());
        topic.findViewById(R.id.headerText).performClick();
        assertEquals(View.VISIBLE, content.getVisibility());
        topic.findViewById(R.id.headerText).performClick();
        assertEquals(View.GONE, content.getVisibility());
    }

    @Test
    public void supportFromSettingsHelpUsesTheConfiguredContacts() throws Exception {
        RBPHomeActivity home = settings();
        TestBackend.waitFor(() -> app.getStoreManager().getConfiguration() != null);
        home.settingsHelpClicked(new View(home));
        RBPHelpActivity help = next(home, RBPHelpActivity.class);

        help.supportEmailClicked(new View(help));
        Intent chooser = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("support@example.com", mail.getData().getSchemeSpecificPart());

        help.supportPhoneClicked(new View(help));
        Intent dial = shadowOf(help).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 415 555 0100", dial.getData().toString());

        help.supportLinkClicked(new View(help));
        assertEquals("http://localhost:8089/pages/contact", shadowOf(help).getNextStartedActivity().getData().toString());
    }

    @Test
    public void settingsShowTheVersionAndOpenThePolicies() throws Exception {
        RBPHomeActivity home = settings();
        assertEquals("1.0", ((TextView) AppDriver.overlay(home).getView().findViewById(R.id.versionText)).getText().toString());
        TestBackend.waitFor(() -> app.getStoreManager().getConfiguration() != null);

        home.privacyPolicyClicked(new View(home));
        Intent privacy = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://localhost:8089/pages/privacy", privacy.getData().toString());
        home.termsConditionsClicked(new View(home));
        assertEquals("http://localhost:8089/pages/terms", shadowOf(home).getNextStartedActivity().getData().toString());
    }
}
