/*
 * Wraps the base profile of a user and copies it into the current user's settings through
 * UserInfoSettings. Some getters return nullable wrappers so a missing value stays null, while
 * others fold a missing value into 0 or false. storeUserSettings writes each value under its own
 * key, and the service flag it stores is what SearchBean later reads to decide whether to send its
 * extra criteria. hasAttr tells whether a key is in the fixed base attribute list.
 */
package com.brileno.sns.app.http.bean;

import com.brileno.sns.app.data.UserInfoSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class UserBean extends JSONBean {

	public static final String PARAM_NICK_NAME = "nickname";
	public static final String PARAM_USERKEY = "userkey";
	public static final String PARAM_SEX = "sex";
	public static final String PARAM_BIRTHDAY = "birthday";
	public static final String PARAM_PROVINCE = "province";
	public static final String PARAM_CITY = "city";
	public static final String PARAM_AGE = "age";
	public static final String PARAM_NPROVINCE = "nprovince";
	public static final String PARAM_NCITY = "ncity";
	public static final String PARAM_EDUCATION = "education";
	public static final String PARAM_FIGURE_URL = "figureurl";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_SALARY = "income_month";
	public static final String PARAM_HEIGHT = "height";
	public static final String PARAM_PHOTO_COUNT = "photocount";
	public static final String PARAM_SERVICE_FLAG = "serviceflag";

	/**
	 * The static block fills this once with 14 PARAM_ keys; photocount and serviceflag are left
	 * out, so hasAttr is false for them.
	 */
	private static final List<String> ATTRS = new ArrayList<String>();

	public static final String KEY_ID = "id";
	public static final String KEY_SIGNED = "signed";
	public static final String KEY_USER_ID = "userid";
	public static final String KEY_SHORTNOTE = "shortnote";
	public static final String KEY_AVATAR_URL = "avatarURL";
	public static final String KEY_SEX_ENABLED = "isChangeSex";
	public static final String KEY_IS_CERT = "isCert";
	public static final String KEY_IS_NEWVISIT = "newvisit";
	public static final String KEY_VISITORS = "visitors";
	public static final String KEY_IS_VIP = "isVip";
	public static final String KEY_VISIT_TIME = "visittime";
	public static final String KEY_LAST_VISIT = "lastvisittime";
	public static final String KEY_HAS_SOUND = "hasSoundnote";
	public static final String KEY_YEAR = "year";
	public static final String KEY_MONTH = "month";
	public static final String KEY_DAY = "day";
	public static final String KEY_CHARM = "meili";
	public static final String KEY_LATITUDE = "latitude";
	public static final String KEY_LONGITUDE = "longitude";
	
	/**
	 * UserInfoBean looks up the nested base profile object under this key.
	 */
	public static final String TAG = "userInfo";

	static {
		ATTRS.add(PARAM_NICK_NAME);
		ATTRS.add(PARAM_USERKEY);
		ATTRS.add(PARAM_SEX);
		ATTRS.add(PARAM_BIRTHDAY);
		ATTRS.add(PARAM_PROVINCE);
		ATTRS.add(PARAM_CITY);
		ATTRS.add(PARAM_AGE);
		ATTRS.add(PARAM_NPROVINCE);
		ATTRS.add(PARAM_NCITY);
		ATTRS.add(PARAM_EDUCATION);
		ATTRS.add(PARAM_FIGURE_URL);
		ATTRS.add(PARAM_STATUS);
		ATTRS.add(PARAM_SALARY);
		ATTRS.add(PARAM_HEIGHT);
	}

	/**
	 * A case-sensitive list lookup, so "nickname" returns true while "NickName" returns false.
	 */
	public static boolean hasAttr(String key) {
		return ATTRS.contains(key);
	}

	public UserBean(JSONObject obj) {
		super(obj);
	}

    public String getShortNote() {
        // Unescapes HTML entities from the server text, so "a &amp; b" becomes "a & b";
        // commons-lang returns null for a null input.
        return StringEscapeUtils.unescapeHtml(getString(KEY_SHORTNOTE));
    }
	
	public String getUserKey() {
		return getString(PARAM_USERKEY);
	}

	/**
	 * Nullable: reads isChangeSex and returns null when it is absent, unlike the int getters that
	 * default to 0.
	 */
	public Integer getSexFlag() {
		return getInt(KEY_SEX_ENABLED);
	}

	public Integer getHeight() {
		return getInt(PARAM_HEIGHT);
	}

	public String getUserId() {
		return getString(KEY_USER_ID);
	}

	public String getNickName() {
		return StringEscapeUtils.unescapeHtml(getString(PARAM_NICK_NAME));
	}

	public String getAvatarUrl() {
		return getString(KEY_AVATAR_URL);
	}

	/**
	 * A missing age becomes 0, so callers cannot tell an absent age from a stored 0.
	 */
	public int getAge() {
		Integer temp = getInt(PARAM_AGE);

		return temp == null ? 0 : temp;
	}

	public String getProvince() {
		return getString(PARAM_PROVINCE);
	}

	public String getCity() {
		return getString(PARAM_CITY);
	}

	public long getLastVisitTime() {
		Long temp = getLong(KEY_LAST_VISIT);
		
		// The stored value is multiplied by 1000, e.g. 1600 becomes 1600000; an absent value gives
		// 0.
		return temp == null ? 0 : temp * 1000;
	}
	
	public long getVisitTime() {
		Long temp = getLong(KEY_VISIT_TIME);

		return temp == null ? 0 : temp * 1000;
	}

	/**
	 * When isVip is true, the serviceflag key is never read.
	 */
	public int getServiceFlag() {
		// VIP users get every service flag bit
		if(isVip()) {
			return 255;
		}
		
	    // A non-VIP user with no flag gets 0.
	    Integer temp = getInt(PARAM_SERVICE_FLAG);
		
		return temp == null ? 0 : temp;
	}

	public boolean isCert() {
		Boolean temp = getBoolean(KEY_IS_CERT);

		return temp == null ? false : temp;
	}

	public boolean isSigned() {
        Boolean temp = getBoolean(KEY_SIGNED);
        
        return temp == null ? false : temp;
	}
	
	public boolean isNewVisit() {
		Boolean temp = getBoolean(KEY_IS_NEWVISIT);
		
		return temp == null ? false : temp;
	}
	
	public boolean isVip() {
		Boolean temp = getBoolean(KEY_IS_VIP);
		
		return temp == null ? false : temp;
	}
	
	public Integer getStatus() {
		return getInt(PARAM_STATUS);
	}

	public String getFigureUrl() {
		return getString(PARAM_FIGURE_URL);
	}

	public String getNProvince() {
		return getString(PARAM_NPROVINCE);
	}

	public String getNCity() {
		return getString(PARAM_NCITY);
	}

	/**
	 * Returned as stored, with no scaling by 1000, unlike the visit times.
	 */
	public Long getBirthday() {
		return getLong(PARAM_BIRTHDAY);
	}

	public Integer getEducation() {
		return getInt(PARAM_EDUCATION);
	}

	public Integer getSalary() {
		return getInt(PARAM_SALARY);
	}

	public Integer getSex() {
		return getInt(PARAM_SEX);
	}

	public Double getLatitude() {
		return getDouble(KEY_LATITUDE);
	}

	public Double getLongitude() {
		return getDouble(KEY_LONGITUDE);
	}

	public boolean hasSound() {
		Boolean temp = getBoolean(KEY_HAS_SOUND);
		
		return temp == null ? false : temp;
	}
	
	public int getPhotoCount() {
	    Integer temp = getInt(PARAM_PHOTO_COUNT);
	    
	    return temp == null ? 0 : temp;
	}
	
	/**
	 * Uses |= rather than a short-circuiting ||, so every write runs even after one returns true,
	 * and the result is true when at least one write reported true. Nullable getters pass null for
	 * absent fields, while age, service flag, VIP, cert, charm, visitors and signed are boxed from
	 * their defaulted primitives, so absent values are written as 0 or false.
	 */
	public boolean storeUserSettings() {
        boolean result = UserInfoSettings.setCurrentUserInfo(PARAM_BIRTHDAY,
                getBirthday());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_EDUCATION,
                getEducation());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_NCITY, getNCity());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_NPROVINCE,
                getNProvince());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_CITY, getCity());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_PROVINCE,
                getProvince());
        // The nickname is stored after HTML unescaping, not as the raw JSON text.
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_NICK_NAME,
                getNickName());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_FIGURE_URL,
                getFigureUrl());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SALARY, getSalary());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SEX, getSex());
        // Entries using KEY_ constants are stored under the JSON names, e.g. isChangeSex and
        // isVip, not under PARAM_ names.
        result |= UserInfoSettings.setCurrentUserInfo(KEY_SEX_ENABLED,
                getSexFlag());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_STATUS,
                getStatus());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_HEIGHT,
                getHeight());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_AGE,
                Integer.valueOf(getAge()));
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_USERKEY,
                getUserKey());
        // A VIP user is stored with 255 here, and that is the flag SearchBean reads back through
        // getIntInfoForCurrentUser.
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SERVICE_FLAG,
        		Integer.valueOf(getServiceFlag()));
        result |= UserInfoSettings.setCurrentUserInfo(KEY_IS_VIP,
        		Boolean.valueOf(isVip()));
        result |= UserInfoSettings.setCurrentUserInfo(KEY_IS_CERT,
        		Boolean.valueOf(isCert()));
        result |= UserInfoSettings.setCurrentUserInfo(KEY_CHARM,
        		Integer.valueOf(getCharm()));
        result |= UserInfoSettings.setCurrentUserInfo(KEY_VISITORS,
        		Integer.valueOf(getVisitors()));
        result |= UserInfoSettings.setCurrentUserInfo(KEY_SIGNED,
        		Boolean.valueOf(isSigned()));

		return result;
	}
	
	/**
	 * Reads the meili key; an absent value gives 0.
	 */
	public int getCharm() {
		Integer temp = getInt(KEY_CHARM);
		
		return temp == null ? 0 : temp;
	}
	
	public int getVisitors() {
		Integer temp = getInt(KEY_VISITORS);
		
		return temp == null ? 0 : temp;
	}
}
