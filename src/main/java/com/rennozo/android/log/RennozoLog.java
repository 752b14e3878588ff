/*
 * Static logging helpers that forward to android.util.Log with the method name put before the
 * message. For example, d("Tag", "load", "done") logs "load: done" under tag "Tag".
 */
package com.rennozo.android.log;

import android.util.Log;

/**
 * Thin wrapper over android.util.Log that prefixes each message with the method it comes from.
 */
public final class RennozoLog {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private RennozoLog() {
	}

	public static void d(String tag, String method, String message) {
		Log.d(tag, method + ": " + message);
	}

	public static void w(String tag, String method, String message) {
		Log.w(tag, method + ": " + message);
	}

	public static void e(String tag, String method, String message, Throwable throwable) {
		Log.e(tag, method + ": " + message, throwable);
	}
}
