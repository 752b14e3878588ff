// Stand-in for the Facebook SDK's login session: signs in the device's Facebook account, with a token the backend stand-in maps to an account.
package com.facebook;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String ACCOUNT_TYPE = "com.facebook.auth.login";

    private final SessionState state;
    private final String accessToken;

    private Session(SessionState state, String accessToken) {
        this.state = state;
        this.accessToken = accessToken;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        // Ignores allowLoginUI and shows no login: opens only if the device has an ACCOUNT_TYPE
        // account, with a token built from its name rather than issued by Facebook.
        Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
        if (accounts.length > 0) {
            Session session = new Session(SessionState.OPENED, "facebook:" + accounts[0].name);
            callback.call(session, SessionState.OPENED, null);
            return session;
        }
        Session session = new Session(SessionState.CLOSED_LOGIN_FAILED, null);
        callback.call(session, SessionState.CLOSED_LOGIN_FAILED, new Exception("no Facebook account on the device"));
        return session;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }
}
