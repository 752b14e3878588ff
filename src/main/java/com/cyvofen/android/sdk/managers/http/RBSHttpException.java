/*
 * Library exception that carries an HTTP status code and the response body text.
 */
package com.cyvofen.android.sdk.managers.http;

import com.rennozo.android.error.RennozoException;

public class RBSHttpException extends RennozoException {
	public RBSHttpException(int code, String errorString) {
		super(code, "RBSHttpException", errorString);
	}
}
