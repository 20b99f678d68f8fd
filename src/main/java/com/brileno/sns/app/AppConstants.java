/*
 * Collects broadcast action names, intent extra keys, friend relation codes, storage paths and
 * meta-data key names shared across screens. Sender and receiver must use the same constant for a
 * broadcast to arrive. For example, ActivityOptions sends ACTION_ACTIVITY_DELETED and
 * ActivitiesList filters on that same value.
 */
package com.brileno.sns.app;

import android.os.Environment;

public class AppConstants {
	public static final String ACTION_IMAGE_UPLOADED = "com.brileno.sns.app.IMAGE_UPLOADED";

	public static final String ACTION_ACTIVITY_DELETED = "com.brileno.sns.app.ACTIVITY_DELETED";
	public static final String ACTION_ACTIVITY_UPDATED = "com.brileno.sns.app.ACTIVITY_UPDATED";
	public static final String ACTION_ACTIVITY_NEW = "com.brileno.sns.app.ACTIVITY_NEW";
	public static final String ACTION_FRIENDS_LIKED = "com.brileno.sns.app.FRIENDS_LIKED";
	public static final String ACTION_FRIENDS_CHANGED = "com.brileno.sns.app.FRIENDS_CHANGED";
	public static final String ACTION_NEWS_CHANGED = "com.brileno.sns.app.NEWS_CHANGED";
	public static final String ACTION_CHAT_BACKGROUND_CHANGED = "com.brileno.sns.app.CHAT_BACKGROUND_CHANGED";
	public static final String ACTION_SYNC = "com.brileno.sns.app.START_SYNC";
	public static final String ACTION_ORDER_PAID = "com.brileno.sns.app.ORDER_PAID";
	public static final String ACTION_NITFY_ACTIVITY_ALL = "com.brileno.sns.app.NITFY_ACTIVITY_ALL";
	public static final String ACTION_NITFY_ACTIVITY_MINE = "com.brileno.sns.app.NITFY_ACTIVITY_MINE";
	public static final String ACTION_NITFY_ACTIVITY_CITY = "com.brileno.sns.app.NITFY_ACTIVITY_CITY";
	public static final String ACTION_NITFY_ACTIVITY_PROVINCE = "com.brileno.sns.app.NITFY_ACTIVITY_PROVINCE";
	public static final String ACTION_NITFY_ACTIVITY_DAILY = "com.brileno.sns.app.NITFY_ACTIVITY_DAILY";
	public static final String ACTION_NITFY_NEW_COMMENT = "com.brileno.sns.app.NITFY_NEW_COMMENT";
	public static final String ACTION_NITFY_NEW_VISIT = "com.brileno.sns.app.NITFY_NEW_VISIT";
	public static final String ACTION_NITFY_NEW_GIFT = "com.brileno.sns.app.NITFY_NEW_GIFT";
	public static final String EXTRA_FRIEND_TYPE = "friend_type";
	/**
	 * The three friend relation codes are distinct ints 0, 1 and 2, so any code that switches on
	 * them must use these values.
	 */
	public static final int TYPE_FRIEND_I_ATTENTION = 0;
	public static final int TYPE_FRIEND_ATTENTION_I = 1;
	public static final int TYPE_FRIEND_BOTH_ATTENTION = 2;
	public static final String EXTRA_COUNT = "new_count";
	/**
	 * In both shown uses this key carries a serialized ActivityInfo, and readers cast the extra to
	 * that type.
	 */
	public static final String EXTRA_ACTIVITY = "activity";
	public static final String EXTRA_ACTIVITY_ID = "activity_id";
	public static final String EXTRA_MESSAGE = "message";
	/**
	 * Holds the same string as the private EXTRA_USER in ActivitiesList, so either constant reads
	 * the same extra.
	 */
	public static final String EXTRA_USER = "user";

	/**
	 * These paths are built once, when the class loads, from the external storage directory. The
	 * trailing slash lets callers append a file name directly.
	 */
	public static final String PICTURES_DIRECTORY = Environment.getExternalStorageDirectory() + "/Lianai/pictures/";
	public static final String UPGRADE_DIRECTORY = Environment.getExternalStorageDirectory() + "/Lianai/upgrade/";
	public static final String CHARSET = "UTF-8";

	public static final String META_CHANNEL = "InstallChannel";
	public static final String META_TENCENT_APPID = "app_id";
	public static final String META_BAIDU_APIID = "api_key";
}
