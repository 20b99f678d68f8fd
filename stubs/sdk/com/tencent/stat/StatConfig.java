// Stand-in for the MTA statistics SDK's StatConfig: only the debug switch, which is just logged.
package com.tencent.stat;

import android.util.Log;

public class StatConfig {
	private StatConfig() {
	}

	public static void setDebugEnable(boolean enable) {
		Log.d("MTA", "debug " + enable);
	}
}
