// Stand-in for the Flurry analytics agent: logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    /**
     * Each method only logs its arguments; the real agent records sessions, events and errors and
     * uploads them.
     */
    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "onStartSession: " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "onEndSession");
    }

    public static void logEvent(String eventId) {
        Log.d(TAG, "logEvent: " + eventId);
    }

    public static void logEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "logEvent: " + eventId + " " + parameters);
    }

    public static void onError(String errorId, String message, Throwable t) {
        Log.e(TAG, "onError: " + errorId + " " + message, t);
    }
}
