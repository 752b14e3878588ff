/*
 * Hosts a single home fragment beneath a navigation drawer and forwards drawer-menu and button
 * clicks to it, closing whichever content panel (search, refer, account, help, settings) should
 * not stay on screen. On resume it chooses between the first-run onboarding or loading screen and
 * a timed refer interstitial, using flags held by the store manager. Results come back in two
 * ways: a scan result is parked in ean and handed to the fragment in onPostResume, and a pending
 * requestCodeToComplete from the base class is turned into the account or refer panel in
 * onResumeFragments. The cached account, loaded when the drawer opens or given through setAccount,
 * is passed to the account, cashback, email and password screens.
 */
package com.cyvofen.android.ui.home;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.RBPApplication;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.sdk.managers.store.RBSStoreManager;
import com.cyvofen.android.sdk.managers.user.RBSAccount;
import com.cyvofen.android.sdk.managers.user.RBSCashbackOverview;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.RBPGlobals;
import com.cyvofen.android.ui.account.RBPChangePasswordActivity;
import com.cyvofen.android.ui.account.RBPTotalCashbackActivity;
import com.cyvofen.android.ui.controls.RBPDrawerToggle;
import com.cyvofen.android.ui.controls.RBPTextView;
import com.cyvofen.android.ui.help.RBPHelpActivity;
import com.cyvofen.android.ui.login.RBPLoadingActivity;
import com.cyvofen.android.ui.login.RBPOnboardingActivity;
import com.cyvofen.android.ui.scanner.RBPScannerActivity;
import com.cyvofen.android.ui.settings.RBPEmailSettingsActivity;
import com.cyvofen.android.ui.settings.RBPGeofencesActivity;
import com.cyvofen.android.ui.settings.RBPPushSettingsActivity;
import com.cyvofen.android.ui.share.RBPAcceptedInvitesActivity;
import com.cyvofen.android.ui.tablet.RBPMyAccountActivity;
import com.cyvofen.android.util.RBPTextUtil;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RBPHomeActivity extends RBPBaseSupportActivity {

    /**
     * Names the panel that hideContentFragments must leave open; None means every visible panel is
     * closed.
     */
    private enum MainFragment
    {
        SearchFragment,
        ReferFragment,
        AccountFragment,
        HelpFragment,
        SettingsFragment,
        None
    }

    /**
     * Formats the next payment date as numeric year-month-day for the nextPayment string; it is
     * static, so all instances of the activity share this one formatter.
     */
    private static SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    private DrawerLayout drawerLayout;
    private RBPDrawerToggle drawerToggle;
    /**
     * Cached reference to the fragment in contentContainer. Most handlers call getHomeFragment
     * first so that this field is filled before they read it.
     */
    private RBPHomeFragment homeFragment =  null;

    /**
     * Scanned code set by onActivityResult and consumed once in onPostResume, which then resets it
     * to null so the same code is not searched again on a later resume.
     */
    private String ean = null;
    /**
     * Last account loaded by refreshAccountInfo or given to setAccount; null while logged out or
     * before the first load, and passed on unchanged to the screens that take an account.
     */
    private RBSAccount account = null;

    public static Intent createStartActivityIntent(Context context)
    {
        Intent intent = new Intent(context.getApplicationContext(), RBPHomeActivity.class);

        return intent;
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is inflated, so failures during the rest of
        // setup are covered.
        Crashlytics.start(this);

        setContentView(R.layout.activity_home_menu);

        drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
        // Only the open event does work: each time the drawer opens, the account section is
        // reloaded, so the cashback figures reflect the latest fetch rather than the values from
        // the last time it was shown.
        drawerToggle = new RBPDrawerToggle(drawerLayout, new DrawerLayout.DrawerListener()
        {
            @Override
            public void onDrawerSlide (View drawerView, float slideOffset)
            {

            }

            @Override
            public void onDrawerOpened (View drawerView)
            {
                refreshAccountInfo();
            }

            @Override
            public void onDrawerClosed (View drawerView)
            {

            }

            @Override
            public void onDrawerStateChanged (int newState)
            {
            }
        });
        drawerLayout.setDrawerListener(drawerToggle);


        // When the layout has no contentContainer, no fragment is added and only the menu section
        // is set up.
        if (findViewById(R.id.contentContainer) != null)
        {
            if (savedInstanceState != null)
            {
                // On restore the fragment manager re-adds the existing home fragment, so none is
                // created here and homeFragment stays null until onResumeFragments or
                // getHomeFragment looks it up. The freshly inflated menu still needs its setup.
                setupMenuAccountInfoSection();
                return;
            }

            // On first creation the fragment is built here and cached directly, so no lookup is
            // needed later.
            homeFragment = new RBPHomeFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.contentContainer, homeFragment).commit();
        }

        // Reached on first creation and when the layout lacks contentContainer; the restore path
        // makes the same call before returning.
        setupMenuAccountInfoSection();
    }

    @Override
    protected void onResume ()
    {
        super.onResume();

        RBSStoreManager storeManager = getRBPApplication().getStoreManager();

        boolean onboardingViewed = storeManager.isOnboardingViewed();
        // The flag is set before the onboarding or loading screen launches, so this branch runs
        // once even if that screen is left early. Inside this branch !onboardingViewed is always true.
        if (!onboardingViewed)
        {
            storeManager.setOnboardingViewed();

            if (getRBPApplication().isLoadingScreenShown())
            {
                Intent intent = RBPOnboardingActivity.createStartActivityIntent(this, !onboardingViewed);
                // REQUEST_CODE_LOGIN is used for onboarding and loading; onActivityResult here acts
                // only on REQUEST_CODE_SCAN.
                startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN);
            }
            else
            {
                Intent intent = RBPLoadingActivity.createStartActivityIntent(this, !onboardingViewed);
                startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN);
            }
        }
        else
        {
            // The refer interstitial needs a logged-in user and must not have been shown. The
            // first qualifying resume only stores a display time; a later resume after that time
            // marks it viewed and opens the refer panel.
            boolean hasUserToken = storeManager.getUserToken() != null;
            boolean hasShownReferInterstitial = storeManager.isShareInterstitialViewed();
            if (hasUserToken && !hasShownReferInterstitial)
            {
                Calendar displayTime = storeManager.getShareInterstitialShouldDisplay();
                if (displayTime == null)
                {
                    storeManager.setShareInterstitialShouldDisplay();
                }
                else if (displayTime.before(Calendar.getInstance()))
                {
                    storeManager.setShareInterstitialViewed();
                    // A null view is acceptable because referClicked never reads its argument;
                    // that call also closes the drawer.
                    referClicked(null);
                }
            }
        }

        // The username replaces the account text only when one is stored; otherwise the text set
        // earlier, for example by refreshAccountInfo, is left as it is.
        TextView accountText = (TextView)findViewById(R.id.accountText);
        if (getRBPApplication().getStoreManager().getUsername() != null)
        {
            accountText.setText(getRBPApplication().getStoreManager().getUsername());
        }
    }

    @Override
    public void onDestroy ()
    {
        // Queued Mixpanel analytics events are flushed before the base class tears the activity
        // down.
        getRBPApplication().flushMixpanel();

        super.onDestroy();
    }

    @Override
    protected void onResumeFragments ()
    {
        super.onResumeFragments();

        // Each handled code is cleared so its panel opens only once; any other code is left set by
        // this method.
        if (requestCodeToComplete != null)
        {
            if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_ACCOUNTINFO)
            {
                showAccountInfo();
                requestCodeToComplete = null;
            }
            else if (requestCodeToComplete == RBPGlobals.REQUEST_CODE_LOGIN_REFER)
            {
                showRefer();
                requestCodeToComplete = null;
            }
        }

        // After a restore the fragment exists only in the fragment manager, so it is looked up
        // here.
        if (homeFragment == null)
        {
            homeFragment = (RBPHomeFragment)getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        }
    }

    @Override
    protected void onPostResume ()
    {
        super.onPostResume();

        // Runs after onResumeFragments has looked up the fragment. If the fragment is still
        // missing, the scanned code is dropped instead of being kept for later.
        if (ean != null)
        {
            if (homeFragment != null)
            {
                homeFragment.eanSearch(ean);
            }
            ean = null;
        }
    }

    @Override
    protected void onTokenRefreshed ()
    {
        super.onTokenRefreshed();

        if (homeFragment != null)
        {
            homeFragment.onTokenRefreshed();
        }
    }

    @Override
    public void onBackPressed ()
    {
        try
        {
            // Back closes one panel per press in a fixed order: search or search history, then
            // refer, account, help, settings. Only when none is visible does the press fall
            // through to the base class.
            if (homeFragment != null && (homeFragment.isSearchVisible() || homeFragment.isSearchHistoryVisible()))
            {
                homeFragment.hideSearch();
            }
            else if (homeFragment != null && homeFragment.isReferVisible())
            {
                homeFragment.hideRefer();
            }
            else if (homeFragment != null && homeFragment.isAccountVisible())
            {
                homeFragment.hideAccount();
            }
            else if (homeFragment != null && homeFragment.isHelpVisible())
            {
                homeFragment.hideHelp();
            }
            else if (homeFragment != null && homeFragment.isSettingsVisible())
            {
                homeFragment.hideSettings();
            }
            else
            {
                super.onBackPressed();
            }
        }
        catch (Exception ex)
        {
            // -- exceptions during back navigation are ignored
        }
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful scan that returns data sets ean; the search itself waits for
        // onPostResume.
        if (requestCode == RBPGlobals.REQUEST_CODE_SCAN && resultCode == Activity.RESULT_OK && data != null)
        {
            ean = data.getStringExtra("ean");
        }
    }

    @Override
    protected void onLoginChange (Intent data)
    {
        super.onLoginChange(data);

        if (homeFragment != null)
        {
            homeFragment.onLoginChange();
        }
    }

    /**
     * Relies on drawerToggle, which onCreate creates, so this must not be called before onCreate.
     */
    public void setDrawerButton (RBPTextView button)
    {
        drawerToggle.setButton(button);
    }

    /**
     * Looks up the fragment lazily and may still return null when the container holds none. Many
     * callers ignore the return value and read the field, which this call fills.
     */
    private RBPHomeFragment getHomeFragment ()
    {
        if (homeFragment == null)
        {
            homeFragment = (RBPHomeFragment)getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        }

        return homeFragment;
    }

    /**
     * Closes every visible panel except avoidFragment; for example, showRefer passes
     * ReferFragment, so search, account, help and settings close while refer stays. The field is
     * used without a null check, so the fragment must already be present.
     */
    private void hideContentFragments (MainFragment avoidFragment)
    {
        getHomeFragment();

        if (avoidFragment != MainFragment.SearchFragment)
        {
            if (homeFragment.isSearchVisible() || homeFragment.isSearchHistoryVisible())
            {
                homeFragment.hideSearch();
            }
        }

        if (avoidFragment != MainFragment.ReferFragment)
        {
            if (homeFragment.isReferVisible())
            {
                homeFragment.hideRefer();
            }
        }

        if (avoidFragment != MainFragment.AccountFragment)
        {
            if (homeFragment.isAccountVisible())
            {
                homeFragment.hideAccount();
            }
        }

        if (avoidFragment != MainFragment.HelpFragment)
        {
            if (homeFragment.isHelpVisible())
            {
                homeFragment.hideHelp();
            }
        }

        if (avoidFragment != MainFragment.SettingsFragment)
        {
            if (homeFragment.isSettingsVisible())
            {
                homeFragment.hideSettings();
            }
        }
    }


    /**
     * Store-list actions pass None so every overlay panel closes and the list underneath is
     * visible before the click is forwarded.
     */
    public void toggleStoreViewClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            hideContentFragments(MainFragment.None);

            homeFragment.toggleViewClicked(view);
        }
    }

    public void tabClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            hideContentFragments(MainFragment.None);

            homeFragment.tabClicked(view);
        }
    }

    /**
     * The drawer closes even when no fragment is found, so the menu never stays open after a tap.
     */
    public void storesClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            hideContentFragments(MainFragment.None);

            homeFragment.storesClicked(view);
        }

        drawerLayout.closeDrawers();
    }

    public void dealsClicked (View view)
    {
        if (homeFragment != null)
        {
            hideContentFragments(MainFragment.None);

            homeFragment.dealsClicked(view);
        }

        drawerLayout.closeDrawers();
    }

    public void categoriesClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            hideContentFragments(MainFragment.None);

            homeFragment.categoriesClicked(view);
        }

        drawerLayout.closeDrawers();
    }

    /**
     * Search is cleared by setting the text to an empty string instead of through a separate reset
     * call.
     */
    public void clearSearchClicked (View view)
    {
        if (homeFragment != null)
        {
            homeFragment.updateSearchText("");
        }
    }

    public void searchTabClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            homeFragment.searchTabClicked(view);
        }
    }

    /**
     * Entry point for code outside the click handlers to set the fragment's search text.
     */
    public void updateSearch(String searchTerm)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            homeFragment.updateSearchText(searchTerm);
        }
    }

    public void scanClicked (View view)
    {
        Intent intent = RBPScannerActivity.createStartActivityIntent(this);
        // REQUEST_CODE_SCAN routes the scanned code back through onActivityResult into ean.
        startActivityForResult(intent, RBPGlobals.REQUEST_CODE_SCAN);
    }

    public void geofenceClicked (View view)
    {
        Intent intent = RBPGeofencesActivity.createStartActivityIntent(this);
        startActivity(intent);
    }

    /**
     * Order matters here: the session ends first, then panels and favorites mode are closed, the
     * drawer shuts, and the cached account and menu texts are blanked. Onboarding is then started
     * with false, whereas the first-run path in onResume passes true.
     */
    public void logoutClicked (View view)
    {
        getHomeFragment();
        getRBPApplication().getSessionManager().logout();

        hideContentFragments(MainFragment.None);
        homeFragment.setShowingFavorites(false);

        drawerLayout.closeDrawers();

        clearAccountInfo();

        Intent intent = RBPOnboardingActivity.createStartActivityIntent(this, false);
        startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN);
    }

    /**
     * When the disablePendingPayments resource is true, the next payment row is hidden for the
     * life of this layout; clearAccountInfo and refreshAccountInfo still write into its text
     * views.
     */
    private void setupMenuAccountInfoSection ()
    {
        if (getResources().getBoolean(R.bool.disablePendingPayments))
        {
            View container = findViewById(R.id.nextPaymentContainer);
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Blanks the menu texts and forgets the cached account; the next payment container's
     * visibility is not changed.
     */
    private void clearAccountInfo ()
    {
        account = null;
        TextView accountText = (TextView)findViewById(R.id.accountText);
        TextView myCashbackText = (TextView)findViewById(R.id.myCashbackText);
        TextView pendingCashbackValue = (TextView)findViewById(R.id.pendingCashbackValue);
        TextView nextPaymentValue = (TextView)findViewById(R.id.nextPaymentValue);
        TextView nextPaymentLabel = (TextView)findViewById(R.id.nextPaymentLabel);
        TextView totalCashbackText = (TextView)findViewById(R.id.totalCashbackText);

        accountText.setText("");
        myCashbackText.setText("");
        pendingCashbackValue.setText("");
        nextPaymentValue.setText("");
        nextPaymentLabel.setText("");
        totalCashbackText.setText("");
    }

    /**
     * Without a token, the toggle waits for the listener handed to confirmAuthentication, which
     * toggles favorites and then starts login. The drawer closes right away in both cases.
     */
    public void favoritesClicked (View view)
    {
        getHomeFragment();
        hideContentFragments(MainFragment.None);

        if (getRBPApplication().getStoreManager().getUserToken() == null)
        {
            confirmAuthentication(new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick (DialogInterface dialog, int which)
                {
                    homeFragment.toggleFavorites();

                    Intent intent = RBPOnboardingActivity.createStartActivityIntent(RBPHomeActivity.this, false);
                    startActivityForResult(intent, RBPGlobals.REQUEST_CODE_LOGIN);
                }
            });
        }
        else
        {
            homeFragment.toggleFavorites();
        }

        drawerLayout.closeDrawers();
    }

    public void accountClicked (View view)
    {
        getHomeFragment();

        // On tablets the account opens as a separate activity on every tap. On phones it opens
        // only when the account panel is not already visible. In both cases, a missing token
        // routes through authenticateForAccountInfo, and onResumeFragments shows the account once
        // requestCodeToComplete equals REQUEST_CODE_LOGIN_ACCOUNTINFO.
        if (isTablet())
        {
            if (getRBPApplication().getStoreManager().getUserToken() == null)
            {
                authenticateForAccountInfo();
            }
            else
            {
                showAccountInfo();
            }
        }
        else
        {
            if (!homeFragment.isAccountVisible())
            {
                if (getRBPApplication().getStoreManager().getUserToken() == null)
                {
                    authenticateForAccountInfo();
                }
                else
                {
                    showAccountInfo();
                }
            }
        }

        drawerLayout.closeDrawers();
    }

    /**
     * Passes the cached account as it is, which can be null if the drawer has not yet loaded it.
     */
    private void showAccountInfo ()
    {
        getHomeFragment();

        if (isTablet())
        {
            Intent intent = RBPMyAccountActivity.createStartActivityIntent(this, account);
            startActivity(intent);
        }
        else
        {
            homeFragment.setShowingFavorites(false);
            hideContentFragments(MainFragment.AccountFragment);
            homeFragment.showAccount(account);
        }
    }

    /**
     * Lets other code fill the cached account that the account, cashback and settings screens
     * receive.
     */
    public void setAccount(RBSAccount account)
    {
        this.account = account;
    }

    /**
     * Acts only when the refer panel is hidden. Without a token it goes through
     * authenticateForRefer, and onResumeFragments finishes with showRefer when the
     * REQUEST_CODE_LOGIN_REFER code is pending.
     */
    public void referClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            if (!homeFragment.isReferVisible())
            {
                if (getRBPApplication().getStoreManager().getUserToken() == null)
                {
                    authenticateForRefer();
                }
                else
                {
                    showRefer();
                }
            }
        }

        drawerLayout.closeDrawers();
    }

    /**
     * Turns favorites mode off and closes the other panels before showing refer, so only one panel
     * is visible at a time.
     */
    private void showRefer ()
    {
        getHomeFragment();

        homeFragment.setShowingFavorites(false);
        hideContentFragments(MainFragment.ReferFragment);
        homeFragment.showRefer();
    }

    /**
     * Only has an effect while the refer panel is visible; passing None closes it along with any
     * other open panel.
     */
    public void continueShoppingClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null)
        {
            if (homeFragment.isReferVisible())
            {
                hideContentFragments(MainFragment.None);
            }
        }
    }

    public void helpClicked (View view)
    {
        getHomeFragment();

        // Opening help turns off favorites mode and closes the other panels; if help is already
        // showing, only the drawer closes.
        if (!homeFragment.isHelpVisible())
        {
            homeFragment.setShowingFavorites(false);
            hideContentFragments(MainFragment.HelpFragment);
            homeFragment.showHelp();
        }

        drawerLayout.closeDrawers();
    }

    public void settingsClicked (View view)
    {
        getHomeFragment();

        // Same sequence as help, for the settings panel.
        if (!homeFragment.isSettingsVisible())
        {
            homeFragment.setShowingFavorites(false);
            hideContentFragments(MainFragment.SettingsFragment);
            homeFragment.showSettings();
        }

        drawerLayout.closeDrawers();
    }

    public void inviteFriendClicked (View view)
    {
        getHomeFragment();

        // Refer-panel buttons are forwarded only while that panel is visible.
        if (homeFragment != null && homeFragment.isReferVisible())
        {
            homeFragment.inviteFriendClicked(view);
        }
    }

    public void copyLinkClicked (View view)
    {
        getHomeFragment();

        if (homeFragment != null && homeFragment.isReferVisible())
        {
            homeFragment.copyLinkClicked(view);
        }
    }

    public void acceptedInvitesClicked (View view)
    {
        // With no cached account, the account is fetched and passed straight to the screen without
        // being stored in the field, so a later tap fetches it again until the drawer opens or
        // setAccount fills the cache.
        if (account == null)
        {
            getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>()
            {
                @Override
                public void onSuccess (RBSAccount account)
                {
                    showAcceptedInvites(account);
                }

                @Override
                public void onFailure (RennozoException e)
                {
                    handleException(e, true);
                }
            });
        }
        else
        {
            showAcceptedInvites(account);
        }
    }

    private void showAcceptedInvites(RBSAccount account)
    {
        Intent intent = RBPAcceptedInvitesActivity.createStartActivityIntent(this, account);
        startActivity(intent);
    }

    public void guidelinesClicked (View view)
    {
        try
        {
            // Any exception while parsing the address or starting the view intent, such as no
            // installed app being able to handle it, is shown as a generic error instead of
            // crashing.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getReferTermsUrl()));
            startActivity(browserIntent);
        }
        catch (Exception e)
        {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }

    public void totalCashbackClicked (View view)
    {
        // Both cashback entries open the same screen; the third argument selects the total view
        // here and the earned view in pendingPaymentClicked.
        Intent intent = RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackTotal);
        startActivity(intent);
    }

    public void pendingPaymentClicked (View view)
    {
        Intent intent = RBPTotalCashbackActivity.createStartActivityIntent(this, account, RBPTotalCashbackActivity.CashbackEarned);
        startActivity(intent);
    }

    public void emailPreferencesClicked (View view)
    {
        // The email settings screen receives the cached account, which may still be null.
        Intent intent = RBPEmailSettingsActivity.createStartActivityIntent(this, account);
        startActivity(intent);
    }

    public void pushPreferencesClicked (View view)
    {
        Intent intent = RBPPushSettingsActivity.createStartActivityIntent(this);
        startActivity(intent);
    }

    public void settingsHelpClicked (View view)
    {
        Intent intent = RBPHelpActivity.createStartActivityIntent(this);
        startActivity(intent);
    }

    public void privacyPolicyClicked (View view)
    {
        try
        {
            // Follows the same pattern as guidelinesClicked, with the privacy address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getPrivacyUrl()));
            startActivity(browserIntent);
        }
        catch (Exception e)
        {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }

    public void termsConditionsClicked (View view)
    {
        try
        {
            // Follows the same pattern as guidelinesClicked, with the terms address.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getRBPApplication().getTermsUrl()));
            startActivity(browserIntent);
        }
        catch (Exception e)
        {
            handleException(getRBPApplication().getErrorManager().createException(RBSErrorType.Generic.getCode()), true);
        }
    }

    public void userProfileClicked (View view)
    {
        // The password screen receives the cached account, which may still be null.
        Intent intent = RBPChangePasswordActivity.createStartActivityIntent(this, account);
        startActivity(intent);
    }

    /**
     * When logged in, fetches the account asynchronously, caches it and fills the menu texts on
     * success. When logged out, it shows placeholder texts right away.
     */
    private void refreshAccountInfo ()
    {
        if (getRBPApplication().getSessionManager().isLoggedIn())
        {
            getRBPApplication().getUserManager().account(new RBSBaseManager.Listener<RBSAccount>()
            {
                @Override
                public void onSuccess (RBSAccount results)
                {
                    account = results;

                    DecimalFormat moneyFormatter = RBPTextUtil.getMoneyFormatter(RBPHomeActivity.this);

                    TextView accountText = (TextView)findViewById(R.id.accountText);
                    // The email replaces any username set in onResume.
                    accountText.setText(results.getEmail());


                    TextView myCashbackText = (TextView)findViewById(R.id.myCashbackText);
                    TextView pendingCashbackValue = (TextView)findViewById(R.id.pendingCashbackValue);
                    TextView nextPaymentValue = (TextView)findViewById(R.id.nextPaymentValue);
                    TextView nextPaymentLabel = (TextView)findViewById(R.id.nextPaymentLabel);
                    TextView totalCashbackText = (TextView)findViewById(R.id.totalCashbackText);

                    // Without a cashback overview, all four amounts show a formatted zero and the
                    // label reports no pending payments.
                    if (results.getCashback() != null)
                    {
                        RBSCashbackOverview cashback = results.getCashback();

                        // The paid amount is what fills the my-cashback text.
                        myCashbackText.setText(moneyFormatter.format(cashback.getPaid()));
                        pendingCashbackValue.setText(moneyFormatter.format(cashback.getPending()));
                        nextPaymentValue.setText(moneyFormatter.format(cashback.getNextPaymentAmount()));
                        totalCashbackText.setText(moneyFormatter.format(cashback.getTotal()));

                        if (cashback.getNextPaymentDate() != null)
                        {
                            // The Calendar is converted to a Date for the formatter, and the
                            // result is inserted into the nextPayment string.
                            nextPaymentLabel.setText(getString(R.string.nextPayment,
                                                               dateFormatter.format(cashback.getNextPaymentDate().getTime())));
                        }
                        else
                        {
                            nextPaymentLabel.setText(R.string.noPendingPayments);
                        }
                    }
                    else
                    {
                        myCashbackText.setText(moneyFormatter.format(0));
                        pendingCashbackValue.setText(moneyFormatter.format(0));
                        nextPaymentValue.setText(moneyFormatter.format(0));
                        totalCashbackText.setText(moneyFormatter.format(0));
                        nextPaymentLabel.setText(R.string.noPendingPayments);
                    }
                }

                @Override
                public void onFailure (RennozoException ex)
                {
                    // -- do nothing
                }
            });
        }
        else
        {
            // Logged-out state: the cached account is left untouched here, and the amounts show
            // the noCurrency placeholder rather than a formatted zero.
            TextView accountText = (TextView)findViewById(R.id.accountText);
            accountText.setText(R.string.notLoggedIn);

            TextView myCashbackText = (TextView)findViewById(R.id.myCashbackText);
            TextView pendingCashbackValue = (TextView)findViewById(R.id.pendingCashbackValue);
            TextView nextPaymentValue = (TextView)findViewById(R.id.nextPaymentValue);
            TextView nextPaymentLabel = (TextView)findViewById(R.id.nextPaymentLabel);
            TextView totalCashbackText = (TextView)findViewById(R.id.totalCashbackText);

            myCashbackText.setText(R.string.noCurrency);
            pendingCashbackValue.setText(R.string.noCurrency);
            nextPaymentValue.setText(R.string.noCurrency);
            totalCashbackText.setText(R.string.noCurrency);
            nextPaymentLabel.setText(R.string.noPendingPayments);
        }
    }
}
