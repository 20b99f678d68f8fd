/*
 * Holds the event ids passed to StatService.trackCustomKVEvent and builds the property set sent
 * with them. getUserInfo adds the SDK level and device model on every call. It adds the open id,
 * the stored user key and the app version only when each is available, so the call also works when
 * no open id is known.
 */
package com.brileno.sns.app;

import android.content.pm.PackageInfo;
import android.os.Build;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.mgr.TencentManager;

import java.util.Properties;

/**
 * Only static members. Each string is the id reported for one event, so changing a value reports
 * that event under a different id.
 */
public class MtaEvent {
	// register
	public static final String EVENT_REG_CLICK = "register_click";
	public static final String EVENT_REG_FAILED = "register_failed";
	public static final String EVENT_REG_IMAGE = "register_image";
	public static final String EVENT_REG_SHARE = "register_share";
	public static final String EVENT_REG_SUCCESS = "register_success";

	// recommend
	public static final String EVENT_RECO_LIKE = "recommend_like";
	public static final String EVENT_RECO_UNLIKE = "recommend_unlike";
	public static final String EVENT_RECO_INFO = "recommend_info";
	
	//user info
	public static final String EVENT_USERINFO_CHAT = "userinfo_chat";
	public static final String EVENT_USERINFO_LIKE = "userinfo_like";
	public static final String EVENT_USERINFO_COMPLIANT_BLACKLIST = "userinfo_compliant_blacklist";
	public static final String EVENT_USERINFO_VIEW_IMAGE = "userinfo_view_image";

	// search
	public static final String EVENT_SEARCH_FILTER = "search_filter";
	public static final String EVENT_SEARCH_INFO = "search_info";
	public static final String EVENT_SEARCH_REFRESH = "search_refresh";
	public static final String EVENT_SEARCH_MORE = "search_more";

	// friend
	public static final String EVENT_FRIEND_REFRESH1 = "friend_refresh1";
	public static final String EVENT_FRIEND_REFRESH2 = "friend_refresh2";
	public static final String EVENT_FRIEND_REFRESH3 = "friend_refresh3";
	public static final String EVENT_FRIEND_SWITCH = "friend_switch";

	// chat
	public static final String EVENT_MESSAGE_USERINFO = "message_userinfo";
	public static final String EVENT_MESSAGE_CONVERSATION = "message_conversation";
	public static final String EVENT_MESSAGE_SENT = "message_sent";

	// piazza
	public static final String EVENT_PIAZZA_ENTER = "piazza_enter";
	public static final String EVENT_PIAZZA_TOP = "piazza_top";
	public static final String EVENT_PIAZZA_NEW_ACTIVITY = "piazza_new_activity";
	public static final String EVENT_PIAZZA_ALL_ACTIVITY = "piazza_all_activity";
	public static final String EVENT_PIAZZA_PROVINCE_ACTIVITY = "piazza_province_activity";
	public static final String EVENT_PIAZZA_CITY_ACTIVITY = "piazza_city_activity";
	public static final String EVENT_PIAZZA_DAILY_ACTIVITY = "piazza_daily_activity";
	public static final String EVENT_PIAZZA_MY_ACTIVITY = "piazza_my_activity";
	public static final String EVENT_PIAZZA_MY_COMMENTS = "piazza_my_comments";
	public static final String EVENT_PIAZZA_TOP_FAIL = "piazza_top_fail";
	public static final String EVENT_PIAZZA_TOP_SUCCESS = "piazza_top_success";
	public static final String EVENT_PIAZZA_COMMENT = "piazza_comment";
	public static final String EVENT_PIAZZA_COMMENT_SUCCESS = "piazza_comment_success";
	public static final String EVENT_PIAZZA_SUBMIT_ACTIVITY = "piazza_submit_activity";
	public static final String EVENT_PIAZZA_SUBMIT_ACTIVITY_SUCCESS = "piazza_submit_activity_success";
	public static final String EVENT_PIAZZA_VIEW_ACTIVITY = "piazza_view_activity";
	public static final String EVENT_PIAZZA_USERINFO = "piazza_userinfo";
	
	// setting
	public static final String EVENT_SETTING_ICON = "setting_icon";
	public static final String EVENT_SETTING_BASIC = "setting_basic";
	public static final String EVENT_SETTING_INTEREST = "setting_interest";
	public static final String EVENT_SETTING_HOBBIES = "setting_hobbies";
	public static final String EVENT_SETTING_INCOMPLETE = "setting_incomplete";
	public static final String EVENT_SETTING_IMAGE = "setting_image";
	
	//system
	public static final String EVENT_SYSTEM_NITIFICATION = "system_notification";
	/**
	 * Logged by MainTabActivity from onDestroy.
	 */
	public static final String EVENT_SYSTEM_EXIT = "system_exit";
	public static final String EVENT_SYSTEM_SUGGEST = "system_suggest";
	public static final String EVENT_SYSTEM_LOGOUT = "system_logout";
	public static final String EVENT_SYSTEM_SHARE = "system_share";

	// crash
	public static final String EVENT_CRASH = "crash";

	// other
	public static final String EVENT_OTHER_NONETWORK = "other_nonetwork";
	public static final String EVENT_OTHER_FAILED = "other_failed";

	/**
	 * Builds a new Properties on each call, so a caller can add its own keys without affecting
	 * other events.
	 */
	public static Properties getUserInfo(){
		Properties prop = new Properties();

		String openid = TencentManager.getInstance().getOpenID();
		String userkey = null;
		PackageInfo packageInfo = LianaiApp.getInstance().getPackageInfo();

		// SDK_INT is stored as an Integer, since Properties is a Hashtable of objects, so
		// getProperty does not return it as a string.
		prop.put("sdk", Build.VERSION.SDK_INT);
		prop.put("device", Build.MODEL);
		// Hashtable rejects null values, so each optional entry is guarded. With no open id,
		// "userid" is skipped too, because the key lookup needs the open id.
		if (openid != null) {
			prop.put("openid", openid);
			// The user key is read from the settings stored for this open id under "userkey".
			userkey = UserInfoSettings.getUserInfo(openid, "userkey");		
		}

		if (userkey != null) {
			prop.put("userid", userkey);
		}

		if (packageInfo != null) {
			// Appending "" turns a null versionName into the text "null", so this put never
			// receives null.
			prop.put("version", packageInfo.versionName+ "");
		}

		return prop;
	}
}
