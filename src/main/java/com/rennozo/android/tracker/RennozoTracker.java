/*
 * Abstract analytics contract: subclasses supply session start and stop plus event and exception
 * logging. logEventWithObjectsAndKeys packs a flat key/value argument list into a map and hands it
 * to logEventWithParams.
 */
package com.rennozo.android.tracker;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics sessions, events and errors.
 */
public abstract class RennozoTracker {

	public abstract void onStart(Context context);

	public abstract void onStop(Context context);

	public abstract void logEvent(Context context, String event);

	public abstract void logEventWithParams(Context context, String event, Map<Object, Object> params);

	public abstract void logException(Context context, Throwable throwable);

	/**
	 * keysAndValues alternate: key, value, key, value...
	 */
	public void logEventWithObjectsAndKeys(Context context, String event, Object... keysAndValues) {
		Map<Object, Object> params = new HashMap<Object, Object>();
		// Pairs are read two at a time, so an odd trailing key has no value and is dropped: (k1,
		// v1, k2) logs only k1=v1.
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			params.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		logEventWithParams(context, event, params);
	}
}
