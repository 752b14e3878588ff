package com.cyvofen.android.ui;

/**
 * Type of user defined errors.
 *
 */
public enum RBPErrorType {
	Generic(0),
	/**
	 * The explicit code, not the ordinal, identifies the error. For example, RegistrationError
	 * reports 1001.
	 */
	RegistrationError(1001);

	private int code;

	/**
	 * Constructor.
	 *
	 * @param code Code of an error.
	 */
	private RBPErrorType(int code) {
		this.code = code;
	}

	/**
	 * Gets code of an error.
	 *
	 * @return Code of an error.
	 */
	public int getCode() {
		return code;
	}
}
