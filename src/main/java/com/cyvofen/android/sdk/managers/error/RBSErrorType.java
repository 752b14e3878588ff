/*
 * Error kinds with the numeric codes the error manager uses; Generic is 0.
 */
package com.cyvofen.android.sdk.managers.error;

public enum RBSErrorType {
	Generic(0),
	PasswordMismatch(1000),
	NotImplemented(2000),
	Server(2001),
	NotAuthorized(2002),
	InvalidCredentials(2003);

	private int code;

	private RBSErrorType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
