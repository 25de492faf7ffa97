/*
 * Static helpers for shared preferences and the app's version name. On API 11 and above,
 * preference files are opened with MODE_MULTI_PROCESS, so other processes of the app read current
 * values; older releases use MODE_PRIVATE. Both setSP overloads write a single key through commit,
 * which saves synchronously before returning, so a read right after a write sees the new value.
 */
package com.almenia.android.nanny;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Util {

	// compat workaround for android 3.0+
	public static SharedPreferences getSP(Context context, String name) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			return context.getSharedPreferences(name,
					Context.MODE_MULTI_PROCESS);
		}
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	// compat workaround for android 3.0+
	public static void setSP(Context context, String prefName, String key,
			String value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS)
					.edit().putString(key, value).commit();
		} else {
			context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
					.putString(key, value).commit();
		}
	}

	// compat workaround for android 3.0+
	public static void setSP(Context context, String prefName, String key,
			int value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			context.getSharedPreferences(prefName, Context.MODE_MULTI_PROCESS)
					.edit().putInt(key, value).commit();
		} else {
			context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit()
					.putInt(key, value).commit();
		}
	}

	/**
	 * Returns "?.?" whenever the package lookup throws any Throwable; otherwise it returns the
	 * versionName from the package info as given.
	 */
	public static String versionName(Context context) {
		String versionName = "?.?";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Throwable ignored) {
		}
		return versionName;
	}

}
