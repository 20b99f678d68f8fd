/*
 * Turns push-service callbacks into local work. On bind, the channel id and user id go to
 * ConnectionManager. On a message, the payload string is matched against fixed keys and mapped to
 * a SyncManager call, a started service inside this package, or an app-wide broadcast. Messages
 * are ignored while the session check fails. The tag and notification-click callbacks are empty,
 * and unbind only logs.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.content.Intent;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.SyncManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

import java.util.List;

public class PushMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String PARAM_CHANNEL = "channelid";
	public static final String PARAM_USER = "bduserid";

	/**
	 * Each key below is compared with the whole message body using case-sensitive equals; a
	 * message that matches none of them falls through the chain and does nothing.
	 */
	private static final String PUSH_MESSAGE_NEW_FRIEND = "attention_add";
	private static final String PUSH_MESSAGE_FRIEND_REMOVED = "attention_remove";
	private static final String PUSH_MESSAGE_USERINFO_UPDATE = "userinfo_update";
	private static final String PUSH_MESSAGE_NEW_MSG = "message_new";
	private static final String PUSH_MESSAGE_NEW_COMMENT = "comment_new";
	private static final String PUSH_MESSAGE_NEW_ACTIVITY_ALL = "actvivity_new_all";
	private static final String PUSH_MESSAGE_NEW_ACTIVITY_PROVINCE = "actvivity_new_province";
	private static final String PUSH_MESSAGE_NEW_ACTIVITY_CITY = "actvivity_new_city";
	private static final String PUSH_MESSAGE_NEW_ACTIVITY_MINE = "actvivity_new_mine";
	private static final String PUSH_MESSAGE_NEW_ACTIVITY_DAILY = "actvivity_new_daily";
	private static final String PUSH_MESSAGE_NEW_VISIT = "new_visit";
	private static final String PUSH_MESSAGE_NEW_GIFT = "new_gift";

	@Override
	public void onBind(Context context, int errorCode, String appid, String userId, String channelId,
			String requestId) {
		Utils.logd("push manager is started");
		// errorCode is not consulted, so whatever ids this callback carries are handed on as the
		// push parameters.
		ConnectionManager.getInstance().updatePushParam(channelId, userId);

	}

	@Override
	public void onDelTags(Context arg0, int arg1, List<String> arg2, List<String> arg3, String arg4) {
	}

	@Override
	public void onListTags(Context arg0, int arg1, List<String> arg2, String arg3) {
	}

	@Override
	public void onMessage(Context context, String message, String customContentString) {
		Utils.logd("got push message:" + message + ", customContentString:" + customContentString);

		// A push that arrives while the session is invalid is logged and then discarded; it is
		// neither queued nor retried here.
		if (TencentManager.getInstance().isSessionValid() == false) {
			return;
		}

		// Adding and removing a friend trigger the same resync of the attention list, so one
		// branch covers both changes.
		if (PUSH_MESSAGE_NEW_FRIEND.equals(message) || PUSH_MESSAGE_FRIEND_REMOVED.equals(message)) {
			SyncManager.getInstance().syncFriends(UserInfoSettings.TYPE_FRIEND_ATTENTION_I, null);
		} else if (PUSH_MESSAGE_NEW_MSG.equals(message)) {
			SyncManager.getInstance().syncMessages(null);
		} else if (PUSH_MESSAGE_USERINFO_UPDATE.equals(message)) {
			SyncManager.getInstance().syncUserInfo(null);
		} else if (PUSH_MESSAGE_NEW_COMMENT.equals(message)) {
			// Comment, visit and gift notices start a service with the package set to this app, so
			// only a component of this app can take the intent.
			context.startService(new Intent("com.brileno.sns.app.NITFY_NEW_COMMENT").setPackage(context.getPackageName()));
		} else if (PUSH_MESSAGE_NEW_ACTIVITY_ALL.equals(message)) {
			// The activity notices are broadcasts with no package set, so any receiver registered
			// for the matching action gets them.
			context.sendBroadcast(new Intent("com.brileno.sns.app.NITFY_ACTIVITY_ALL"));
		} else if (PUSH_MESSAGE_NEW_ACTIVITY_PROVINCE.equals(message)) {
			context.sendBroadcast(new Intent("com.brileno.sns.app.NITFY_ACTIVITY_PROVINCE"));
		} else if (PUSH_MESSAGE_NEW_ACTIVITY_CITY.equals(message)) {
			context.sendBroadcast(new Intent("com.brileno.sns.app.NITFY_ACTIVITY_CITY"));
		} else if (PUSH_MESSAGE_NEW_ACTIVITY_MINE.equals(message)) {
			context.sendBroadcast(new Intent("com.brileno.sns.app.NITFY_ACTIVITY_MINE"));
		} else if (PUSH_MESSAGE_NEW_ACTIVITY_DAILY.equals(message)) {
			context.sendBroadcast(new Intent("com.brileno.sns.app.NITFY_ACTIVITY_DAILY"));
		} else if (PUSH_MESSAGE_NEW_VISIT.equals(message)) {
			context.startService(new Intent("com.brileno.sns.app.NITFY_NEW_VISIT").setPackage(context.getPackageName()));
		} else if (PUSH_MESSAGE_NEW_GIFT.equals(message)) {
			context.startService(new Intent("com.brileno.sns.app.NITFY_NEW_GIFT").setPackage(context.getPackageName()));
		}
	}

	@Override
	public void onNotificationClicked(Context arg0, String arg1, String arg2, String arg3) {
	}

	@Override
	public void onSetTags(Context arg0, int arg1, List<String> arg2, List<String> arg3, String arg4) {
	}

	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		// Unbinding only logs; the push parameters stored at bind time are left as they are.
		Utils.logd("push manager is stopped");
	}

}
