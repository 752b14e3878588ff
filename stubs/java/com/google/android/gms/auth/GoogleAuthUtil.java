// Stand-in for Google Play services' token fetch: hands back a token the backend stand-in maps to an account.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        // Never contacts Play services or throws; scope and context are ignored.
        return "google:" + accountName;
    }
}
