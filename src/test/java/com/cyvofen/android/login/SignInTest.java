/*
 * Robolectric tests that drive the app's sign-in flows end to end against TestBackend: first-run
 * onboarding, email sign-in and registration, Google and Facebook sign-in, sign-out, a favorite
 * replayed after signing in, and refresh of an expired user token. Each hand-off between screens
 * is replayed by hand. next() takes the intent an activity started for result and checks its
 * request code and target, open() builds the child from it, and deliver() or backTo() feeds the
 * finished child's result back to the parent. Time moves only when a test advances the paused main
 * looper through idleFor(), so every delay asserted here is looper time. The shared store manager
 * is read after each flow to check the token, username and onboarding flag.
 */
package com.cyvofen.android.login;

import static com.cyvofen.android.TestBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.TestBackend;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.RBSPagedResponse;
import com.cyvofen.android.sdk.managers.login.RBSToken;
import com.cyvofen.android.sdk.managers.merchant.RBSMerchant;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.ui.RBPGlobals;
import com.cyvofen.android.ui.home.RBPHomeActivity;
import com.cyvofen.android.ui.login.RBPLoadingActivity;
import com.cyvofen.android.ui.login.RBPLoginFragment;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.login.RBPOnboardingComparisonFragment;
import com.cyvofen.android.ui.login.RBPOnboardingLogosFragment;
import com.rennozo.android.error.RennozoException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /**
     * Shared by register() and signIn(), so any account made by register() accepts this password.
     */
    private static final String PASSWORD = "secret1";

    private final Application app = RuntimeEnvironment.getApplication();
    private RBPApplication rbp;
    private RBSStoreManager store;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        // A fixed ANDROID_ID is written before the app instance is fetched, so this secure setting
        // holds the same known value in every test.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "01234567");
        rbp = RBPApplication.getInstance();
        store = rbp.getStoreManager();
    }

    @Test
    public void firstRunGoesFromHomeThroughLoadingToOnboarding() throws Exception {
        // On a first run the home screen starts the loading screen for result with request code
        // 100. Home is paused before the loading screen is built, as it would be on a device.
        ActivityController<RBPHomeActivity> home = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        ShadowActivity.IntentForResult toLoading = next(home.get(), 100, RBPLoadingActivity.class);
        home.pause();
        RBPLoadingActivity loading = Robolectric.buildActivity(RBPLoadingActivity.class, toLoading.intent).setup().get();
        // Together the two idle steps bracket the launch: nothing may start within 1900ms of
        // looper time, and onboarding must have started by 2100ms.
        idleFor(1900);
        assertNull(shadowOf(loading).peekNextStartedActivityForResult());
        idleFor(200);
        ShadowActivity.IntentForResult toOnboarding = next(loading, 100, RBPOnboardingActivity.class);
        RBPOnboardingActivity onboarding = open(toOnboarding);

        ViewPager pager = (ViewPager) onboarding.findViewById(R.id.pager);
        Class<?>[] pages = { RBPOnboardingLogosFragment.class, RBPOnboardingComparisonFragment.class, RBPLoginFragment.class };
        assertEquals(pages.length, pager.getAdapter().getCount());
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, true);
            idleFor(1000);
            // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so
            // this lookup finds the fragment shown at each position once the 1000ms idle has let
            // the smooth scroll settle.
            assertEquals(pages[i], onboarding.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getClass());
        }

        // Pressing back on onboarding must finish it. deliver() asserts that, and the loading
        // screen that receives the result must then finish too.
        onboarding.onBackPressed();
        deliver(loading, toOnboarding, onboarding);
        assertTrue(loading.isFinishing());
        deliver(home.get(), toLoading, loading);
        // Home is resumed only after the loading screen's result has reached it. By then the
        // onboarding flag must be set, and home must start nothing further.
        home.resume();
        assertTrue(store.isOnboardingViewed());
        assertNull(shadowOf(home.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void loadingOpensOnboardingOnceThroughAPauseAndARotation() throws Exception {
        ActivityController<RBPLoadingActivity> loading = Robolectric.buildActivity(RBPLoadingActivity.class).setup();
        idleFor(1000);
        // The pause and resume come 1000ms in, and after 1100ms more (2100ms in all) nothing has
        // started. Since a launch timed from creation would have come by 2100ms, the pause pushes
        // the launch later.
        loading.pause().resume();
        idleFor(1100);
        assertNull(shadowOf(loading.get()).peekNextStartedActivityForResult());
        // After recreation the same 1900–2100ms window is measured from the new instance. The
        // 2000ms idle afterwards checks that onboarding is opened only once.
        loading.recreate();
        idleFor(1900);
        assertNull(shadowOf(loading.get()).peekNextStartedActivityForResult());
        idleFor(200);
        next(loading.get(), 100, RBPOnboardingActivity.class);
        idleFor(2000);
        assertNull(shadowOf(loading.get()).peekNextStartedActivityForResult());
    }

    @Test
    public void signInWithEmailBringsHomeBackWithTheEmailInTheDrawer() throws Exception {
        String email = register();
        ActivityController<RBPHomeActivity> home = home();
        ShadowActivity.IntentForResult request = openLoginFromSettings(home);
        RBPOnboardingActivity login = signIn(request, email, PASSWORD);
        backTo(home, request, login);
        // Read after backTo(). It is the result the login screen set, which home has already
        // received.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals(email, ((TextView) home.get().findViewById(R.id.accountText)).getText().toString());
    }

    @Test
    public void wrongOrMissingPasswordShowsInvalidCredentialsAndStaysOnLogin() throws Exception {
        String email = register();
        RBPOnboardingActivity login = signIn(openLoginFromSettings(home()), email, "wrong");
        assertError(2003);
        // The dialog from the wrong password is cleared, so the second assertError can only pass
        // on a dialog raised by the empty-password attempt.
        ShadowAlertDialog.reset();
        type(login, R.id.passwordText, "");
        click(login, R.id.signInButton);
        assertError(2003);
        assertFalse(login.isFinishing());
        // Both failed attempts must leave the store with no user token.
        assertNull(store.getUserToken());
    }

    @Test
    public void registeringSignsTheNewAccountInAndATakenEmailShowsRegistrationError() throws Exception {
        // A random address keeps this registration from colliding with an account made by any
        // other test against the same backend.
        String email = "new-" + UUID.randomUUID() + "@example.com";
        ShadowActivity.IntentForResult request = openLoginFromSettings(home());
        RBPOnboardingActivity login = fillRegistration(request, email);
        click(login, R.id.registerButton);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(store.getUserToken());
        assertEquals(email, store.getUsername());

        // The same start intent opens a fresh login screen with the now-taken email. Registration
        // is asynchronous, so the test waits for the error dialog before checking it.
        RBPOnboardingActivity again = fillRegistration(request, email);
        click(again, R.id.registerButton);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertError(1001);
        assertFalse(again.isFinishing());
    }

    @Test
    public void googleSignInEndsSignedIn() throws Exception {
        RBPOnboardingActivity login = open(openLoginFromSettings(home()));
        click(login, R.id.googlePlusButton);
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(RBPGlobals.REQUEST_CODE_GOOGLEPLUS, chooser.requestCode);
        // Replays the result the account chooser would return, carrying only the account name
        // under AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "alice@example.com"));
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(store.getUserToken());
    }

    @Test
    public void facebookSignInEndsSignedIn() throws Exception {
        // The shadow AccountManager is given an account of type com.facebook.auth.login before the
        // button is clicked.
        shadowOf(AccountManager.get(app)).addAccount(new Account("alice@example.com", "com.facebook.auth.login"));
        RBPOnboardingActivity login = open(openLoginFromSettings(home()));
        click(login, R.id.facebookButton);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertNotNull(store.getUserToken());
    }

    @Test
    public void signOutFromSettingsClearsTheDrawer() throws Exception {
        String email = register();
        ActivityController<RBPHomeActivity> home = home();
        ShadowActivity.IntentForResult request = openLoginFromSettings(home);
        backTo(home, request, signIn(request, email, PASSWORD));
        TextView accountText = (TextView) home.get().findViewById(R.id.accountText);
        assertEquals(email, accountText.getText().toString());

        // The same R.id.logoutButton is reused for both actions. Once signed in, its label must
        // read the logout string rather than the login string.
        home.get().settingsClicked(null);
        idleFor(100);
        assertEquals(app.getString(R.string.logout), ((TextView) home.get().findViewById(R.id.logoutButton)).getText().toString());
        click(home.get(), R.id.logoutButton);
        assertNull(store.getUserToken());
        assertEquals("", accountText.getText().toString());
        // After signing out, the token is cleared, the drawer text is emptied, and home
        // immediately starts onboarding with request code 100.
        next(home.get(), 100, RBPOnboardingActivity.class);
    }

    @Test
    public void favoriteTappedWhileSignedOutIsReplayedAfterSigningIn() throws Exception {
        String email = register();
        ActivityController<RBPHomeActivity> home = home();
        View root = home.get().getWindow().getDecorView();
        // find() walks the whole decor view and skips hidden views, so this waits until a favorite
        // button is actually shown.
        waitFor(() -> find(root, R.id.favoriteButton) != null);
        find(root, R.id.favoriteButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Confirming the sign-in prompt starts onboarding with request code 115. The intent
        // carries the tapped merchant as the "merchant" extra, and its id is kept to look up
        // later.
        ShadowActivity.IntentForResult request = next(home.get(), 115, RBPOnboardingActivity.class);
        String merchantId = ((RBSMerchant) request.intent.getSerializableExtra("merchant")).getId();

        backTo(home, request, signIn(request, email, PASSWORD));
        final List<String> favorites = new ArrayList<>();
        // Each attempt asks again for the merchant list and sleeps 200ms of real time. It then
        // runs the queued main-looper tasks so the listener can fire. Ids pile up across attempts,
        // which is harmless because only contains() is checked. Failures are ignored, so the next
        // attempt simply asks again.
        waitFor(() -> {
            rbp.getMerchantManager().merchants(0, 200, false, true, false, null, null, new RBSBaseManager.Listener<RBSPagedResponse<List<RBSMerchant>>>() {
                @Override
                public void onSuccess(RBSPagedResponse<List<RBSMerchant>> response) {
                    for (RBSMerchant merchant : response.getValue()) {
                        favorites.add(merchant.getId());
                    }
                }

                @Override
                public void onFailure(RennozoException exception) {
                }
            });
            Thread.sleep(200);
            idleFor(0);
            return favorites.contains(merchantId);
        });
    }

    @Test
    public void anExpiredUserTokenIsRefreshedOnResume() throws Exception {
        // Arguments run left to right, so home is built and the login screen opened before
        // register() is called. The sign-in result is never delivered back to that home.
        signIn(open(openLoginFromSettings(home())), register(), PASSWORD);
        RBSToken expired = store.getUserToken();
        // A negative expiry is written back to the store, so the stored token reports itself
        // expired.
        expired.setExpiresIn(-1);
        store.setUserToken(expired);
        String oldAccess = expired.getAccessToken();

        // A second home activity is built and set up. The test passes only once the store holds an
        // unexpired token with a different access token.
        home();
        waitFor(() -> !store.getUserToken().isExpired());
        assertNotEquals(oldAccess, store.getUserToken().getAccessToken());
    }

    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due in that
     * time. With 0 it runs only tasks already due.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Waits until the store has an application token before calling the user manager's register
     * through TestBackend.await, then returns the new email for signing in.
     */
    private String register() throws Exception {
        String email = "user-" + UUID.randomUUID() + "@example.com";
        waitFor(() -> store.getApplicationToken() != null);
        TestBackend.<Void>await(l -> rbp.getUserManager().register(email, PASSWORD, null, l));
        return email;
    }

    /**
     * Marks onboarding as viewed before building home. On a first run home starts the loading
     * screen instead, as the first test shows.
     */
    private ActivityController<RBPHomeActivity> home() throws Exception {
        store.setOnboardingViewed();
        ActivityController<RBPHomeActivity> home = Robolectric.buildActivity(RBPHomeActivity.class).setup();
        waitFor(() -> store.getApplicationToken() != null);
        return home;
    }

    /**
     * The label check also asserts that the user is signed out. The onboarding activity started
     * with code 100 is returned for open() or signIn().
     */
    private ShadowActivity.IntentForResult openLoginFromSettings(ActivityController<RBPHomeActivity> home) {
        home.get().settingsClicked(null);
        idleFor(100);
        assertEquals(app.getString(R.string.login), ((TextView) home.get().findViewById(R.id.logoutButton)).getText().toString());
        click(home.get(), R.id.logoutButton);
        return next(home.get(), 100, RBPOnboardingActivity.class);
    }

    /**
     * The 100ms idle lets tasks posted during setup run before the test touches the views.
     */
    private static RBPOnboardingActivity open(ShadowActivity.IntentForResult request) {
        RBPOnboardingActivity activity = Robolectric.buildActivity(RBPOnboardingActivity.class, request.intent).setup().get();
        idleFor(100);
        return activity;
    }

    private static RBPOnboardingActivity signIn(ShadowActivity.IntentForResult request, String email, String password) throws Exception {
        return signIn(open(request), email, password);
    }

    /**
     * Dialogs are reset before the click, so the wait ends on this attempt's outcome: the screen
     * finishing on success, or a new dialog on failure. Callers decide which one they expect.
     */
    private static RBPOnboardingActivity signIn(RBPOnboardingActivity login, String email, String password) throws Exception {
        type(login, R.id.emailText, email);
        type(login, R.id.passwordText, password);
        ShadowAlertDialog.reset();
        click(login, R.id.signInButton);
        waitFor(() -> login.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return login;
    }

    /**
     * The first click on the register button switches the screen to the registration form. The
     * form must show the custom field and leave the register button disabled until it is filled.
     */
    private static RBPOnboardingActivity fillRegistration(ShadowActivity.IntentForResult request, String email) {
        RBPOnboardingActivity login = open(request);
        click(login, R.id.registerButton);
        assertTrue(login.findViewById(R.id.customField1Container).isShown());
        assertFalse(login.findViewById(R.id.registerButton).isEnabled());
        type(login, R.id.emailText, email);
        type(login, R.id.passwordText, PASSWORD);
        EditText phone = (EditText) login.findViewById(R.id.customField1Text);
        // Digits are appended one at a time, as typing would arrive, and the field must format
        // them as "(555) 123-4567".
        for (char digit : "5551234567".toCharArray()) {
            phone.append(String.valueOf(digit));
        }
        assertEquals("(555) 123-4567", phone.getText().toString());
        ((CheckBox) login.findViewById(R.id.tosCheck)).setChecked(true);
        return login;
    }

    /**
     * Pauses home before delivering the result and resumes it afterwards, so the result arrives
     * before onResume as it does on a device.
     */
    private static void backTo(ActivityController<RBPHomeActivity> home, ShadowActivity.IntentForResult request, Activity child) {
        home.pause();
        deliver(home.get(), request, child);
        home.resume();
        idleFor(100);
    }

    /**
     * The child must already be finishing. Its result code and result intent are passed to the
     * parent for the request it answers.
     */
    private static void deliver(Activity parent, ShadowActivity.IntentForResult request, Activity child) {
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(request.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    /**
     * getNextStartedActivityForResult consumes the entry, so each start can be taken only once.
     * Elsewhere peekNextStartedActivityForResult checks without consuming.
     */
    private static ShadowActivity.IntentForResult next(Activity from, int requestCode, Class<?> target) {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(requestCode, started.requestCode);
        assertEquals(target.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    /**
     * The expected text is built by the app's own error manager for the code, so the check follows
     * whatever message that code maps to.
     */
    private void assertError(int code) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(rbp.getErrorManager().createException(code).getMessage(), shadowOf(dialog).getMessage().toString());
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * performClick returns true only if a click listener handled the click. The zero idle then
     * runs the tasks that click posted.
     */
    private static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idleFor(0);
    }

    /**
     * A depth-first search that returns the first view with the id that is also shown, so hidden
     * views sharing the id are passed over.
     */
    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
