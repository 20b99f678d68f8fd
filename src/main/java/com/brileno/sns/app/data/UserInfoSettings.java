/*
 * Reads and writes per-user key/value settings in the userinfo table, with each row keyed by user
 * id and setting name. Its helpers are scoped to the current user's id from getOpenID. Values are
 * stored as strings: typed getters parse them and fall back to a default, booleans are stored as
 * 1/0, and maps are packed into "key=value;" strings. The class also holds cache and setting key
 * names and the relation type constants used by UserInfo, and checks whether required profile
 * fields are filled in, prompting the user when they are not.
 */
package com.brileno.sns.app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.brileno.sns.app.ArrayResConstants;
import com.brileno.sns.app.ConfirmDialog;
import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.R;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UserInfoSettings {
	public final static String SETTING_PSERSON_MSG_SYNC_TIME = "syntime";
	public final static String SETTING_PSERSON_COMMENT_SYNC_TIME = "comment_syntime";
	public final static String SETTING_PSERSON_GIFT_SYNC_TIME = "gift_syntime";
	public final static String SETTING_PSERSON_ICONS = "icons";
	public final static String SETTING_PSERSON_NEED_REG = "needreg";
	public final static String SETTING_PSERSON_GIFT_COUNT = "gift_count";
	public final static String SETTING_PSERSON_GIFT_IMAGES = "gift_images";
	public final static String SETTING_PSERSON_CHAT_BG = "chat_background";
	public final static String SETTING_PSERSON_LOCAL_CHAT_BG = "local_chat_background";
	
	public final static String CACHE_RECOMMEND = "cache_recommend";
	public final static String CACHE_SEARCH_FRIENDS = "cache_search_friends";
	public final static String CACHE_SERVICES = "cache_services";
	public final static String CACHE_SERVICES_PAID = "cache_services_paid";
	public final static String CACHE_CHAT_BACKGROUND = "cache_chat_background";
	public final static String CACHE_I_VISIT = "cache_i_visit";
	public final static String CACHE_VISIT_ME = "cache_visit_me";
	public final static String CACHE_GIFT_LIST = "cache_gift_list";
	public final static String CACHE_MY_COMMENTS = "cache_my_comments";
	
	public final static String CACHE_ALL_ACTIVITIES = "cache_all_activities";
	public final static String CACHE_CITY_ACTIVITIES = "cache_city_activities";
	public final static String CACHE_PROVINCE_ACTIVITIES = "cache_province_activities";
	public final static String CACHE_MY_ACTIVITIES = "cache_my_activities";
	public final static String CACHE_DAILY_ACTIVITIES = "cache_daily_activities";
	
	public final static String CACHE_BLACKLIST = "cache_blacklist";
	/**
	 * Utils.getDateString() is evaluated once, when the class is initialised, so this key keeps
	 * that value for the life of the process.
	 */
	public final static String CACHE_DAILY_COUNT_RECOMMENDS = Utils.getDateString() + ".count_recommends";
	public final static String CACHE_VIPS = "cache_vips";
	
	public final static String CACHE_VIP_SERVICES = "cache_vip_services";


	/**
	 * The placeholders are user id, then setting name; every query and update against userinfo
	 * passes its arguments in that order.
	 */
	private static final String SELECTION = "userinfo_userid=? and userinfo_name=?";
	// 好友关系类型
	final public static int TYPE_FRIEND_I_ATTENTION = 0; //我关注
	final public static int TYPE_FRIEND_ATTENTION_I = 1; //被关注
	final public static int TYPE_FRIEND_BOTH_ATTENTION = 2; //互相关注
	
	public static final String ACTION_USERINFO_CHANGED = "com.brileno.sns.app.USERINFO_CHANGED";

	public static void notifyUserInfoChanged(Context context) {
		context.sendBroadcast(new Intent(ACTION_USERINFO_CHANGED));
	}

	/**
	 * Only "height" has a range, returned as {min, max}; every other setting returns null.
	 */
	public static int[] getRangeForSizeSetting(String setting) {
		if ("height".equals(setting)) {
			return new int[] { 144, 200 };
		} else {
			return null;
		}
	}
	
	/**
	 * Valid only when all nine required fields exist for the current user. A null from a missing
	 * row or a missing user id fails the check, while an empty string passes.
	 */
	private static boolean isUserInfoValid() {
		String ncity = getCurrentUserInfo("ncity");
		String nprovince = getCurrentUserInfo("nprovince");
		String nJob = getCurrentUserInfo("job");
		String nBlood = getCurrentUserInfo("blood");
		String nZodiac = getCurrentUserInfo("zodiac");
		String nHeight = getCurrentUserInfo("height");
		String nIncome = getCurrentUserInfo("income_month");
		String nEducation = getCurrentUserInfo("education");
		String nShort = getCurrentUserInfo("shortnote");
		return null != ncity && null != nprovince && null != nJob && null != nBlood
				&& null != nZodiac && null!= nHeight && null != nIncome && null != nEducation && null != nShort;
	}

	/**
	 * Checks the profile fields before figureurl, so only one prompt is shown. When either is
	 * missing, it records a custom event and shows a dialog that opens the settings screen on
	 * confirm, then returns false at once without waiting for the answer.
	 */
	public static boolean validUserInfo(final Context context) {
		int msg = 0;
		if (!isUserInfoValid()) {
			msg = R.string.confrim_set_userinfo;
		} else if (getCurrentUserInfo("figureurl") == null) {
			msg = R.string.confrim_set_figure;
		}
		if (msg > 0) {
			StatService.trackCustomKVEvent(context, "setting_incomplete", MtaEvent.getUserInfo());
			new ConfirmDialog(context, 0, msg, new ConfirmDialog.ConfirmListener() {
				@Override
				public void onResultSet(int id, boolean result) {
					if (result) {
						context.startActivity(new Intent(
								"com.brileno.sns.app.SETTINGS"));
					}
				}
			}).show();
		} else {
			return true;
		}
		return false;
	}
	
	/**
	 * These are the fields isUserInfoValid requires, plus figureurl.
	 */
	public static boolean isNecessary(String setting){
		return "nprovince".equals(setting)
			|| "ncity".equals(setting)
			|| "figureurl".equals(setting)
			|| "job".equals(setting)
			|| "blood".equals(setting)
			|| "zodiac".equals(setting)
			|| "height".equals(setting)
			|| "income_month".equals(setting)
			|| "education".equals(setting)
			|| "shortnote".equals(setting);
	}
	
	/**
	 * For "height" the default depends on the stored sex value: 0 or missing gives "165", and any
	 * other value gives "175".
	 */
	public static String getDefaultSetting(String setting){
		if ("height".equals(setting)){
			int sex = getIntInfoForCurrentUser("sex", 0);
			return sex == 0 ? "165" : "175";
			
		} else if ("income_month".equals(setting)){
			return "2";
			
		} else if ("education".equals(setting)){
			return "2";
			
		} else {
			return null;
		}
	}
	
	/**
	 * A single code is looked up in the string arrays that ArrayResConstants maps to the setting.
	 * A comma-separated list is split, each part is translated recursively, and the results are
	 * rejoined with commas, so "1,3" becomes text(1) + "," + text(3). Returns null for null
	 * values.
	 */
	public static String getInfoStrings(Context context, String setting, String values) {
		String retStr = null;
		if (null == values){
			return null;
		}
		if (values.indexOf(",") == -1) {
			int[] resIds = ArrayResConstants.getResForInfoSetting(setting);
			if (resIds != null) {
				retStr = ArrayResConstants.getTextByCode(context, values, resIds[1], resIds[0]);
			}
		} else {
			String[] vArray = values.split(",");
			retStr = getInfoStrings(context, setting, vArray[0]);
			for (int i = 1; i < vArray.length; i++) {
				retStr += "," + getInfoStrings(context, setting, vArray[i]);
			}
		}
		return retStr;
	}

	/**
	 * Returns the first matching value, or null when the cursor is null or no row exists, so a
	 * stored null and a missing setting look the same to callers.
	 */
	public static String getUserInfo(String userId, String name) {
		Cursor cursor = null;
		try {
			cursor = ContentProvider.getInstance().query(
			        "userinfo",
			        new String[] { "userinfo_value" },
			        SELECTION, new String[] { userId, name },
			        null);
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToNext()) {
				return cursor.getString(0);
			} else {
				return null;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public static String getCurrentUserInfo(String name) {
		String userId = TencentManager.getInstance().getOpenID();
		// Without a current user id, every read returns null.
		return userId == null ? null : getUserInfo(userId, name);
	}

	/**
	 * Booleans are stored as 1 or 0, and other objects via String.valueOf. Returns false without
	 * writing when there is no current user or the value is unchanged. Otherwise it tries an
	 * update, and inserts a new row with the name and user id columns only when the update matched
	 * no row.
	 */
	public static boolean setCurrentUserInfo(String name, Object value) {
		boolean result = false;
		String userId = TencentManager.getInstance().getOpenID();
		if (userId != null) {
			String strValue;
			if (value == null) {
				strValue = null;
			} else {
				strValue = String.valueOf(value instanceof Boolean ? ((Boolean) value) ? 1 : 0 : value);
			}
			String oValue = getCurrentUserInfo(name);
			
			if (Utils.isEqual(oValue, strValue)) {
				return result;
			}
			
			ContentValues values = new ContentValues();
			values.put("userinfo_value", strValue);
			result = ContentProvider.getInstance().update("userinfo", values, SELECTION,
			        new String[] { userId, name }) != 0;
			if (!result) {
				values.put("userinfo_name", name);
				values.put("userinfo_userid", userId);
				result = ContentProvider.getInstance().insert("userinfo", values) != -1;
			}
		}
		return result;
	}

	/**
	 * Returns defaultValue when the setting is missing or not an integer; for example, a stored
	 * "abc" with default 3 yields 3.
	 */
	public static int getIntInfo(String userId, String name, int defaultValue) {
		String value = getUserInfo(userId, name);
		if (value != null) {
			try {
				defaultValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static int getIntInfoForCurrentUser(String setname, int defaultValue) {
		String value = getCurrentUserInfo(setname);
		if (value != null) {
			try {
				defaultValue = Integer.parseInt(value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}
	
	/**
	 * Uses the same fallback rules as getIntInfo, for long values.
	 */
	public static long getLongInfo(String userId, String name, long defaultValue) {
		String value = getUserInfo(userId, name);
		if (value != null) {
			try {
				defaultValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	public static long getLongInfoForCurrentUser(String setname, long defaultValue) {
		String value = getCurrentUserInfo(setname);
		if (value != null) {
			try {
				defaultValue = Long.parseLong(value);
			} catch (NumberFormatException e) {
			}
		}
		return defaultValue;
	}

	/**
	 * A stored 1 reads as true; any other integer, such as 2, reads as false, and a missing or
	 * unparseable value gives defaultValue.
	 */
	public static boolean getBooleanInfoForCurrentUser(String name,
			boolean defaultValue) {
		return getIntInfoForCurrentUser(name, defaultValue ? 1 : 0) == 1;
	}

	public static boolean getBooleanInfo(String userId,
			String name, boolean defaultValue) {
		return getIntInfo(userId, name, defaultValue ? 1 : 0) == 1;
	}

	public static boolean isEditable(String setting) {
		// Every setting except userkey can be edited.
		return !"userkey".equals(setting);
	}

	/**
	 * Parses "a=1;b=x=y" into {a=1, b=x=y} in insertion order. Only the first "=" splits an entry,
	 * entries without "=" are dropped, and null or empty input gives an empty map.
	 */
	private static Map<String, String> parseSettings(String src) {
		Map<String, String> results = new LinkedHashMap<String, String>();
		if (!TextUtils.isEmpty(src)) {
			String[] array = src.split(";");
			for (String it : array) {
				int index = it.indexOf("=");
				if (index == -1) {
					continue;
				}
				results.put(it.substring(0, index), it.substring(index + 1));
			}
		}
		return results;
	}

	/**
	 * Packs a map back into "key=value;" pairs with a trailing ";", so {a=1} gives "a=1;"; the
	 * parser reads this back because split drops the trailing empty piece. A null or empty map
	 * becomes null.
	 */
	private static String parseSettings(Map<String, String> src) {
		if (src == null || src.isEmpty()) {
			return null;
		}
		StringBuffer results = new StringBuffer();
		Set<String> keys = src.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			String value = src.get(key);
			results.append(key).append("=").append(value).append(";");
		}
		return results.toString();
	}

	/**
	 * An empty map is stored as a null value, which getMapInfoForCurrentUser reads back as an
	 * empty map.
	 */
	public static boolean setCurrentUserInfo(String name, Map<String, String> value) {
		return setCurrentUserInfo(name, parseSettings(value));
	}

	public static Map<String, String> getMapInfoForCurrentUser(String name) {
		return parseSettings(getCurrentUserInfo(name));
	}

}
