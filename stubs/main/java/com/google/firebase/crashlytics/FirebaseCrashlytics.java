package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Stand-in for the Firebase Crashlytics crash-report service, which is not served here and has no
 * server to reach. It keeps the members the app calls and records each report in the log.
 */
public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

	public static FirebaseCrashlytics getInstance() {
		return INSTANCE;
	}

	public void recordException(Throwable e) {
		Log.e("crashlytics", "recorded exception", e);
	}
}
