/*
 * Static wrappers over android.util.Log that file every entry under the single tag NannyPhone.
 * Callers pass only the message and, where given, a Throwable whose stack trace Log appends. The
 * two mixed e overloads take message and Throwable in either order and log the same entry.
 */
package com.almenia.android.nanny;

import android.util.Log;

public class Ln {

	private static final String TAG = "NannyPhone";

	public static void v(String msg) {
		Log.v(TAG, msg);
	}

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(Throwable t, String msg) {
		Log.d(TAG, msg, t);
	}

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void w(String msg) {
		Log.w(TAG, msg);
	}

	public static void w(Throwable t, String msg) {
		Log.w(TAG, msg, t);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}

	/**
	 * Logs with an empty message, so the entry shows only the stack trace.
	 */
	public static void e(Throwable t) {
		Log.e(TAG, "", t);
	}

	public static void e(Throwable t, String msg) {
		Log.e(TAG, msg, t);
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, msg, t);
	}
}
