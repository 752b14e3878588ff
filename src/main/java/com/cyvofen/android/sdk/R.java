package com.cyvofen.android.sdk;

public final class R {
	public static final class string {
		public static final int cyvofen = 0x7f060118;
	}
}
