// Stand-in for the MTA statistics SDK's StatService: custom events and crash reports are only
// written to the log (tag "MTA"); nothing is sent anywhere.
package com.tencent.stat;

import android.content.Context;
import android.util.Log;

import java.util.Properties;

public class StatService {
	private static final String TAG = "MTA";

	private StatService() {
	}

	public static void trackCustomKVEvent(Context context, String event, Properties properties) {
		Log.d(TAG, "event " + event + " " + (properties == null ? "{}" : properties.toString()));
	}

	public static void reportException(Context context, Throwable error) {
		Log.e(TAG, "exception reported", error);
	}
}
