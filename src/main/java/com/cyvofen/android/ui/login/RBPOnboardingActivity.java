/*
 * Drives sign-in for the app. onCreate builds the pager from the showOnboarding extra, and
 * onAttachFragment keeps the login page so the click handlers can read its mode. Email sign-in,
 * registration, Google and Facebook all end in the shared loginListener. That listener finishes
 * with RESULT_OK on success, or shows an error dialog. Google sign-in makes two hops: an account
 * chooser returns through onActivityResult, then a background thread fetches the token before the
 * login call.
 */
package com.cyvofen.android.ui.login;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.rennozo.android.error.RennozoException;
import com.cyvofen.android.R;
import com.cyvofen.android.sdk.managers.RBSBaseManager;
import com.cyvofen.android.sdk.managers.error.RBSErrorType;
import com.cyvofen.android.ui.RBPBaseSupportActivity;
import com.cyvofen.android.ui.RBPErrorType;
import com.cyvofen.android.ui.RBPGlobals;

import java.util.HashMap;
import java.util.Map;

/**
 * Intro pages (first run only) followed by the login page. Sign-in, registration, Google and
 * Facebook sign-in end with RESULT_OK carrying the extras this screen was started with.
 */
public class RBPOnboardingActivity extends RBPBaseSupportActivity {

    private static final String TAG = "RBPOnboardingActivity";
    /**
     * Key for the boolean extra that decides whether the intro pages come before the login page.
     */
    private static String EXTRA_SHOW_ONBOARDING = "showOnboarding";

    private boolean showOnboarding = false;
    /**
     * Set only by onAttachFragment; the click handlers assume the login page has been attached
     * before any button on it is tapped.
     */
    private RBPLoginFragment loginFragment;

    /**
     * Shared by every sign-in path, so any login failure shows the invalid-credentials error
     * whatever the cause.
     */
    private RBSBaseManager.Listener<Void> loginListener = new RBSBaseManager.Listener<Void>() {
        @Override
        public void onSuccess(Void response) {
            loginSucceeded();
        }

        @Override
        public void onFailure(RennozoException ex) {
            loginFailed(RBSErrorType.InvalidCredentials.getCode());
        }
    };

    public static Intent createStartActivityIntent(Context context, boolean showOnboarding) {
        Intent intent = new Intent(context.getApplicationContext(), RBPOnboardingActivity.class);
        intent.putExtra(EXTRA_SHOW_ONBOARDING, showOnboarding);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        showOnboarding = getIntent().getBooleanExtra(EXTRA_SHOW_ONBOARDING, false);

        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // With showOnboarding the pages are logos, comparison and login at positions 0, 1 and 2;
        // without it there is one page, position 0, which falls through to login.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                if (showOnboarding && position == 0) {
                    return new RBPOnboardingLogosFragment();
                }
                if (showOnboarding && position == 1) {
                    return new RBPOnboardingComparisonFragment();
                }
                return new RBPLoginFragment();
            }

            @Override
            public int getCount() {
                return showOnboarding ? 3 : 1;
            }
        });
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Also reached for a login page that the fragment manager restores.
        if (fragment instanceof RBPLoginFragment) {
            loginFragment = (RBPLoginFragment) fragment;
        }
    }

    /**
     * In registration mode the first tap only switches the page to login mode; a second tap
     * submits.
     */
    public void signInClicked(View view) {
        if (!loginFragment.isLoginMode()) {
            loginFragment.toggleMode();
            return;
        }

        // The email is trimmed but the password is used exactly as typed.
        String email = getFieldText(R.id.emailText).trim();
        String password = getFieldText(R.id.passwordText);
        // Empty fields are rejected locally without a network call.
        if (email.length() == 0 || password.length() == 0) {
            presentError(RBSErrorType.InvalidCredentials.getCode());
            return;
        }

        // The progress indicator is cleared again in loginSucceeded or loginFailed.
        showActivityProgress(true);
        getRBPApplication().getSessionManager().login(email, password, loginListener);
    }

    public void registerClicked(View view) {
        // Mirror of signInClicked: in login mode the first tap switches to registration mode.
        if (loginFragment.isLoginMode()) {
            loginFragment.toggleMode();
            return;
        }

        final String email = getFieldText(R.id.emailText).trim();
        final String password = getFieldText(R.id.passwordText);
        if (email.length() == 0 || password.length() == 0) {
            presentError(RBSErrorType.InvalidCredentials.getCode());
            return;
        }

        // Only the custom fields the login page shows, keyed by their names.
        Map<String, String> customFields = new HashMap<String, String>();
        putCustomField(customFields, R.string.customField1Name, R.id.customField1Text);
        putCustomField(customFields, R.string.customField2Name, R.id.customField2Text);
        putCustomField(customFields, R.string.customField3Name, R.id.customField3Text);

        showActivityProgress(true);
        // A successful registration is followed by a login with the same credentials. A
        // registration failure shows RegistrationError. A login failure after that shows invalid
        // credentials via loginListener.
        getRBPApplication().getUserManager().register(email, password, customFields, new RBSBaseManager.Listener<Void>() {
            @Override
            public void onSuccess(Void response) {
                getRBPApplication().getSessionManager().login(email, password, loginListener);
            }

            @Override
            public void onFailure(RennozoException ex) {
                loginFailed(RBPErrorType.RegistrationError.getCode());
            }
        });
    }

    public void googlePlusClicked(View view) {
        // The chooser lists only Google accounts; the picked name comes back in onActivityResult
        // under REQUEST_CODE_GOOGLEPLUS.
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null);
        startActivityForResult(intent, RBPGlobals.REQUEST_CODE_GOOGLEPLUS);
    }

    public void facebookClicked(View view) {
        // Passing true lets the Facebook SDK show its login UI. An opened session's access token
        // is exchanged through loginFacebook. Any other state reported to the callback shows the
        // invalid-credentials error.
        Session.openActiveSession(this, true, new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                if (session.isOpened()) {
                    showActivityProgress(true);
                    getRBPApplication().getSessionManager().loginFacebook(session.getAccessToken(), loginListener);
                }
                else {
                    presentError(RBSErrorType.InvalidCredentials.getCode());
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled chooser or a different request code leaves the screen as it was.
        if (requestCode == RBPGlobals.REQUEST_CODE_GOOGLEPLUS && resultCode == RESULT_OK && data != null) {
            final String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
            showActivityProgress(true);
            // The token call blocks, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String token = null;
                    try {
                        // Asks for the profile and email scopes.
                        token = GoogleAuthUtil.getToken(RBPOnboardingActivity.this, accountName, "oauth2:profile email");
                    } catch (Exception e) {
                        // Any failure to get a token leaves token null, which is reported as
                        // invalid credentials below.
                        Log.w(TAG, "googlePlus", e);
                    }
                    final String googleToken = token;
                    // Returns to the main thread before touching the session manager and dialogs.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (googleToken != null) {
                                getRBPApplication().getSessionManager().loginGoogle(googleToken, loginListener);
                            }
                            else {
                                loginFailed(RBSErrorType.InvalidCredentials.getCode());
                            }
                        }
                    });
                }
            }).start();
        }
    }

    private void loginSucceeded() {
        showActivityProgress(false);
        // Push registration happens only after a successful login.
        getRBPApplication().registerForPushNotifications();
        // Copies this screen's starting extras into the result so the caller gets back the context
        // it launched with.
        setResult(RESULT_OK, new Intent().putExtras(getIntent()));
        finish();
    }

    private void loginFailed(int code) {
        showActivityProgress(false);
        presentError(code);
    }

    private void presentError(int code) {
        // Turns the code into an exception first so the shared error dialog can present it.
        getRBPApplication().getErrorManager().presentExceptionDialog(this, getRBPApplication().getErrorManager().createException(code));
    }

    private String getFieldText(int id) {
        return ((EditText) findViewById(id)).getText().toString();
    }

    /**
     * A custom field with an empty name resource is skipped. E.g. if only field 2's name is empty,
     * the map holds fields 1 and 3.
     */
    private void putCustomField(Map<String, String> customFields, int nameId, int textId) {
        String name = getString(nameId);
        if (name.length() > 0) {
            customFields.put(name, getFieldText(textId));
        }
    }
}
