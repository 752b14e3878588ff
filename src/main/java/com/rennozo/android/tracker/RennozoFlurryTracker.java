/*
 * Implements the tracker contract on the Flurry agent. onStart and onStop open and close a session
 * with the API key given at construction. Every event with parameters is sent as string pairs that
 * also carry the app version. The key/value helper in RennozoTracker ends up in logEventWithParams
 * here.
 */
package com.rennozo.android.tracker;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracker that reports through Flurry.
 */
public class RennozoFlurryTracker extends RennozoTracker {

	private String apiKey;
	private String appVersion;

	public RennozoFlurryTracker(String apiKey, String appVersion) {
		this.apiKey = apiKey;
		this.appVersion = appVersion;
	}

	@Override
	public void onStart(Context context) {
		FlurryAgent.onStartSession(context, apiKey);
	}

	@Override
	public void onStop(Context context) {
		FlurryAgent.onEndSession(context);
	}

	@Override
	public void logEvent(Context context, String event) {
		FlurryAgent.logEvent(event);
	}

	@Override
	public void logEventWithParams(Context context, String event, Map<Object, Object> params) {
		Map<String, String> flurryParams = new HashMap<String, String>();
		// This is put first, so a caller parameter keyed "version" replaces the app version.
		flurryParams.put("version", appVersion);
		for (Map.Entry<Object, Object> entry : params.entrySet()) {
			// String.valueOf turns a null key or value into "null" and anything else into its
			// toString text.
			flurryParams.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
		}
		FlurryAgent.logEvent(event, flurryParams);
	}

	@Override
	public void logException(Context context, Throwable throwable) {
		// The exception's simple class name serves as the error id, for example "IOException".
		FlurryAgent.onError(throwable.getClass().getSimpleName(), throwable.getMessage(), throwable);
	}
}
