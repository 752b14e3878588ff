/*
 * Turns numeric error codes into RennozoException objects and shows their messages in a simple
 * alert. ERRORS maps each known code to a name and a user message. createException looks a code up
 * there and falls back to the GENERIC entry. Both present methods go through showDialog, so every
 * dialog shows one of the messages in this table.
 */
package com.rennozo.android.error;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates exceptions from error codes and presents them to the user.
 */
public class RennozoErrorManager {

	private static final int GENERIC = 0;
	/**
	 * Each value is {name, message}, and createException reads index 0 as the name and index 1 as
	 * the message, so every entry needs both.
	 */
	private static final Map<Integer, String[]> ERRORS = new HashMap<Integer, String[]>();

	static {
		// This is the fallback for every unknown code, so the entry must stay in the table.
		ERRORS.put(GENERIC, new String[] {"Generic", "Something went wrong. Please try again."});
		ERRORS.put(1000, new String[] {"PasswordMismatch", "The password and its confirmation do not match."});
		ERRORS.put(1001, new String[] {"RegistrationError", "We could not create your account. Please check your details and try again."});
		ERRORS.put(2000, new String[] {"NotImplemented", "This feature is not available yet."});
		ERRORS.put(2001, new String[] {"Server", "The server could not be reached or answered with an error. Please try again later."});
		ERRORS.put(2002, new String[] {"NotAuthorized", "Please log in to continue."});
		ERRORS.put(2003, new String[] {"InvalidCredentials", "The e-mail or password is not correct."});
	}

	public RennozoException createException(int code) {
		// An unknown code keeps its number but takes the generic text: createException(42) gives
		// code 42, name "Generic" and the generic message.
		String[] error = ERRORS.containsKey(code) ? ERRORS.get(code) : ERRORS.get(GENERIC);
		return new RennozoException(code, error[0], error[1]);
	}

	public void presentExceptionDialog(Activity activity, Exception exception) {
		// Only a RennozoException shows its own message. Any other exception shows the generic
		// text, so its own message never reaches the dialog.
		String message = exception instanceof RennozoException ? exception.getMessage() : createException(GENERIC).getMessage();
		showDialog(activity, message);
	}

	public void presentErrorDialog(Activity activity, int code) {
		showDialog(activity, createException(code).getMessage());
	}

	private void showDialog(Activity activity, String message) {
		new AlertDialog.Builder(activity)
				.setTitle("Error")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
