/*
 * Sends debug messages to the Android log under one fixed tag.
 */
package com.solrebex.lib.utilities;

import android.util.Log;

public class Trace {
	private static final String TAG = "GameCenter";

	public static void d(String message) {
		Log.d(TAG, message);
	}
}
