/*
 * nonfatal reports a throwable to Crashlytics and writes it to the error log under the given tag.
 */
package com.jalriro.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class JalriroError {
	public static void debugLog(String cls, String msg) {
	}

	public static void nonfatal(String cls, String debugMsg, Throwable e) {
		Crashlytics.logException(e);
		Log.e(cls, debugMsg, e);
	}
}
