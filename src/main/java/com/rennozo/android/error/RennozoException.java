/*
 * Checked exception that carries a numeric code and a short name beside its message.
 * RennozoErrorManager fills all three from its table and shows the message.
 */
package com.rennozo.android.error;

/**
 * An error with a numeric code and a name; the message is what the user is shown.
 */
public class RennozoException extends Exception {

	private int code;
	private String name;

	public RennozoException(int code, String name, String message) {
		super(message);
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
