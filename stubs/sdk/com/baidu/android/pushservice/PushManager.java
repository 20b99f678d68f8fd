// Stand-in for the Baidu push SDK's PushManager: startWork "binds" at once by broadcasting the
// bind result to this app, with a user id and channel id generated once per install and kept in
// the SharedPreferences "push_standin". No push server is contacted.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;

import java.security.SecureRandom;

public class PushManager {
	private static final String PREFS = "push_standin";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CHANNEL_ID = "channel_id";
	private static final SecureRandom RANDOM = new SecureRandom();

	private PushManager() {
	}

	public static void startWork(Context context, int loginType, String apiKey) {
		String userId;
		String channelId;
		synchronized (PushManager.class) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			userId = prefs.getString(KEY_USER_ID, null);
			channelId = prefs.getString(KEY_CHANNEL_ID, null);
			if (userId == null || channelId == null) {
				userId = randomDigits(18);
				channelId = randomDigits(19);
				prefs.edit().putString(KEY_USER_ID, userId).putString(KEY_CHANNEL_ID, channelId).commit();
			}
		}
		Log.d("PushManager", "startWork loginType=" + loginType + " apiKey=" + apiKey);
		Intent intent = new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE);
		intent.setPackage(context.getPackageName());
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, FrontiaPushMessageReceiver.METHOD_BIND);
		// The error code is always 0 here, so a receiver never sees a failed bind, unlike the
		// Baidu push service, which reports a nonzero code when binding fails.
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_APPID, apiKey);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, userId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
		intent.putExtra(FrontiaPushMessageReceiver.EXTRA_REQUEST_ID, randomDigits(10));
		context.sendBroadcast(intent);
	}

	private static String randomDigits(int count) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) ('1' + RANDOM.nextInt(9)));
		for (int i = 1; i < count; i++) {
			sb.append((char) ('0' + RANDOM.nextInt(10)));
		}
		return sb.toString();
	}
}
