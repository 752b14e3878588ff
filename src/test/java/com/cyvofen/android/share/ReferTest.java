/*
 * Robolectric tests of the refer-a-friend flow against the local test backend: the refer overlay's
 * link, copy, terms page and dismissal, the email invite, when the refer interstitial reopens on
 * resume, the accepted-invites list, and the install-referrer code reaching a new account. Tests
 * sign in through AppDriver and call the home activity's click handlers directly. They reach
 * asynchronous results with TestBackend.waitFor on a condition or TestBackend.await on a listener
 * call. The refer and acceptedInvites helpers wrap the open-and-wait steps the tests share.
 */
package com.cyvofen.android.share;

import static com.cyvofen.android.account.AppDriver.next;
import static com.cyvofen.android.account.AppDriver.overlay;
import static com.cyvofen.android.account.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.account.AppDriver;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.share.RBPAcceptedInvitesActivity;
import com.cyvofen.android.ui.share.RBPReferFragment;
import com.rennozo.android.util.RennozoPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReferTest {

    private static final String ALICE_URL = "http://localhost:8089/join/ALICE1";

    private RBPApplication app;

    @Before
    public void setUp() throws Exception {
        app = AppDriver.app();
    }

    /**
     * Opens the refer overlay and returns its fragment view once the overlay is an
     * RBPReferFragment and shows url in shareUrlText; checking the text as well keeps callers from
     * acting before the link is filled in.
     */
    private static View refer(RBPHomeActivity home, String url) throws Exception {
        home.referClicked(new View(home));
        TestBackend.waitFor(() -> overlay(home) instanceof RBPReferFragment
                && text(overlay(home).getView(), R.id.shareUrlText).equals(url));
        return overlay(home).getView();
    }

    private RBSAccount account() throws Exception {
        // Fetches the signed-in account through the user manager's listener call, with
        // TestBackend.await handing back the result.
        return TestBackend.<RBSAccount>await(l -> app.getUserManager().account(l));
    }

    private static RBPAcceptedInvitesActivity acceptedInvites(RBPHomeActivity home) throws Exception {
        home.acceptedInvitesClicked(new View(home));
        // Waits for the started intent with peek, which leaves it in place for next to take and
        // open as the accepted-invites activity.
        TestBackend.waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        return next(home, RBPAcceptedInvitesActivity.class);
    }

    @Test
    public void referOverlayShowsAndCopiesTheReferralUrl() throws Exception {
        AppDriver.login("alice@example.com", "password1");
        RBPHomeActivity home = AppDriver.home();
        refer(home, ALICE_URL);
        home.copyLinkClicked(new View(home));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ALICE_URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // Guidelines is clicked only after the store configuration has loaded; the terms page URL
        // is then checked on the ACTION_VIEW intent.
        TestBackend.waitFor(() -> app.getStoreManager().getConfiguration() != null);
        home.guidelinesClicked(new View(home));
        Intent guidelines = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guidelines.getAction());
        assertEquals("http://localhost:8089/pages/refer-terms", guidelines.getData().toString());

        home.continueShoppingClicked(new View(home));
        assertFalse(overlay(home) instanceof RBPReferFragment);
    }

    @Test
    public void emailInviteSendsTheUrlWhenAMailAppIsInstalled() throws Exception {
        // A mail app is registered for ACTION_SENDTO mailto: before login, so the email invite
        // button is enabled; no other app is registered, and Twitter and SMS are expected to stay
        // disabled.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "com.example.mail";
        mailApp.activityInfo.name = "com.example.mail.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        AppDriver.login("alice@example.com", "password1");
        RBPHomeActivity home = AppDriver.home();
        View refer = refer(home, ALICE_URL);
        assertFalse(refer.findViewById(R.id.inviteTwitterButton).isEnabled());
        assertFalse(refer.findViewById(R.id.inviteSmsButton).isEnabled());

        View email = refer.findViewById(R.id.inviteEmailButton);
        assertTrue(email.isEnabled());
        home.inviteFriendClicked(email);
        // Subject and body are read from the ACTION_SENDTO intent; the body must end with the
        // share URL.
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("Earn cash back when you shop", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Join me and earn cash back when you shop: " + ALICE_URL, mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void referInterstitialOpensOnceAnHourAfterSignIn() throws Exception {
        AppDriver.login("bob@example.com", "password2");
        ActivityController<RBPHomeActivity> controller = AppDriver.homeController();
        RBPHomeActivity home = controller.get();
        Calendar due = app.getStoreManager().getShareInterstitialShouldDisplay();
        assertTrue(due.after(Calendar.getInstance()));
        controller.pause().resume();
        assertFalse(overlay(home) instanceof RBPReferFragment);

        // Moving the due time back two hours puts it in the past as long as it was less than two
        // hours ahead, which the test relies on.
        due.add(Calendar.HOUR, -2);
        // The earlier time is saved where the test expects the app to look on resume: the
        // RBPApplication preferences under shareInterstitialShouldDisplay.
        RennozoPreferences.setObject(app.getSharedPreferences("RBPApplication", Context.MODE_PRIVATE), due,
                "shareInterstitialShouldDisplay");
        controller.pause().resume();
        // This resume must open the overlay with bob's link; dismissing it and resuming again must
        // not, so each due time shows it once.
        refer(home, "http://localhost:8089/join/BOB2");
        home.continueShoppingClicked(new View(home));
        controller.pause().resume();
        assertFalse(overlay(home) instanceof RBPReferFragment);
    }

    @Test
    public void acceptedInvitesListTheReferralsOrTheEmptyMessage() throws Exception {
        AppDriver.login("alice@example.com", "password1");
        ListView list = (ListView) acceptedInvites(AppDriver.home()).findViewById(R.id.referralList);
        // Waits for at least four rows; carol is expected first, with an accepted date shaped as a
        // capitalised month name, two-digit day, comma and four-digit year.
        TestBackend.waitFor(() -> list.getChildCount() >= 4);
        assertEquals("carol@example.com", text(list.getChildAt(0), R.id.nameText));
        assertTrue(text(list.getChildAt(0), R.id.acceptedDateText).matches("[A-Z][a-z]+ \\d\\d, \\d{4}"));

        // Bob has no accepted invites, so the list's empty view must become the visible no-results
        // message.
        AppDriver.login("bob@example.com", "password2");
        RBPAcceptedInvitesActivity none = acceptedInvites(AppDriver.home());
        View empty = none.findViewById(R.id.noResultsMessageText);
        TestBackend.waitFor(() -> ((ListView) none.findViewById(R.id.referralList)).getEmptyView() == empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** Registers the friend whose referral code a shared install link carries, and returns the code. */
    private String friendsCode() throws Exception {
        String email = AppDriver.register("friend1");
        // The register argument doubles as the password; the friend is left signed in, so callers
        // log back in as their own user.
        AppDriver.login(email, "friend1");
        return account().getReferralCode();
    }

    @Test
    public void installReferrerCodeIsSentOnceAsTheSignedInAccountsReferrer() throws Exception {
        String code = friendsCode();
        String email = AppDriver.register("joined1");
        // The referrer extra is URL-encoded; decoded, it reads utm_source=share&referral_code=
        // followed by the friend's code.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dshare%26referral_code%3D" + code));
        // Running the main looper lets the broadcast be handled before the new user signs in.
        shadowOf(Looper.getMainLooper()).idle();
        AppDriver.login(email, "joined1");
        // A started service is awaited before the home screen opens and the account's referrer is
        // compared with the code.
        TestBackend.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        ActivityController<RBPHomeActivity> controller = AppDriver.homeController();
        TestBackend.waitFor(() -> code.equals(account().getReferrer()));

        // A second friend's code is set directly as the referrer; after a resume it must still be
        // that code, so the install code is not sent again.
        String other = friendsCode();
        AppDriver.login(email, "joined1");
        TestBackend.<RBSAccount>await(l -> app.getUserManager().updateAccount(Collections.singletonMap("referrer", other), l));
        controller.pause().resume();
        account();
        assertEquals(other, account().getReferrer());
    }
}
