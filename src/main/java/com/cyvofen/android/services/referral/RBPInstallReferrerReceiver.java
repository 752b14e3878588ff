/*
 * Turns the install referrer broadcast into a map of parameters. The map then replaces the stored
 * referral params in the store manager. The referrer extra is URL-decoded, prefixed with "?" and
 * parsed as a query. Each query name then maps to its value.
 */
package com.cyvofen.android.services.referral;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyvofen.android.RBPApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

/**
 * Stores the install referrer's parameters (e.g. referral_code) as the referral params that
 * registration and applyReferralCodeIfNeeded send.
 */
public class RBPInstallReferrerReceiver extends BroadcastReceiver {

    private static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // Both checks are needed: another action, or a broadcast without the extra, leaves the
        // stored params untouched.
        if (!ACTION_INSTALL_REFERRER.equals(intent.getAction()) || referrer == null) {
            return;
        }

        // The extra is a URL-encoded query string, e.g. referral_code%3DABC%26utm_source%3Dx.
        Uri uri;
        try {
            // The "?" lets Uri treat the whole string as a query, e.g.
            // "referral_code=ABC&utm_source=x" yields names referral_code and utm_source.
            uri = Uri.parse("?" + URLDecoder.decode(referrer, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception.
            return;
        }
        HashMap<String, String> params = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            // If a name repeats, getQueryParameter returns only its first value, so one entry per
            // name is stored.
            params.put(name, uri.getQueryParameter(name));
        }
        RBPApplication.getInstance().getStoreManager().setReferralParams(params);
    }
}
