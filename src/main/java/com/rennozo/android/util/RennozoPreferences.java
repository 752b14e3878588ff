/*
 * Saves a Serializable value under a SharedPreferences key by Java serialisation into bytes and
 * then Base64 text, and reads it back the same way. setObject and getObject mirror each other, so
 * a value must be read as the type it was stored as. Failures in either direction surface as
 * RuntimeException.
 */
package com.rennozo.android.util;

import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores serializable objects in SharedPreferences as Base64 strings.
 */
public final class RennozoPreferences {

	private RennozoPreferences() {
	}

	/**
	 * Returns null when the key is absent.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getObject(SharedPreferences prefs, String key) {
		String value = prefs.getString(key, null);
		if (value == null) {
			return null;
		}
		try {
			// DEFAULT decoding also accepts the unwrapped text that setObject writes.
			ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.DEFAULT)));
			try {
				// The cast is unchecked here, so a wrong T shows up as a ClassCastException where
				// the caller assigns the result.
				return (T) input.readObject();
			} finally {
				input.close();
			}
		} catch (Exception e) {
			// Wraps checked failures, such as an unknown class or corrupt data, so callers need no
			// throws clause.
			throw new RuntimeException(e);
		}
	}

	/**
	 * A null value removes the key.
	 */
	public static void setObject(SharedPreferences prefs, Object value, String key) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value == null) {
			editor.remove(key);
		} else {
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				ObjectOutputStream output = new ObjectOutputStream(bytes);
				output.writeObject(value);
				output.close();
				// NO_WRAP keeps the stored string on a single line.
				editor.putString(key, Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		// commit writes synchronously and returns only when the write is done.
		editor.commit();
	}
}
