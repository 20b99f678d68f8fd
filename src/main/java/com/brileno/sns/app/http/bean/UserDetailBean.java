/*
 * Wraps the detail part of a user profile: mostly Integer codes, plus a short note and a sound
 * string. Every getter returns a nullable value straight from the JSON, so an absent field stays
 * null rather than becoming 0. storeUserSettings copies each field into the current user's
 * settings under the same key it was read from, and hasAttr reports whether a key is one of these
 * detail fields.
 */
package com.brileno.sns.app.http.bean;

import com.brileno.sns.app.data.UserInfoSettings;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class UserDetailBean extends JSONBean {
	
	/**
	 * The static block adds all 16 PARAM_ keys, so every key this class reads, and every key
	 * storeUserSettings writes, passes hasAttr.
	 */
	private static final List<String> ATTRS = new ArrayList<String>();

	/**
	 * UserInfoBean reads the nested detail object under this key.
	 */
	public static final String TAG = "userDetail";
	
	public static final String PARAM_JOB_STATUS = "job_status";
	public static final String PARAM_REST_HABIT = "rest_habit";
	public static final String PARAM_SPORTS_HABIT = "sports_habit";
	public static final String PARAM_SMOKE = "smoke";
	public static final String PARAM_DRINK = "drink";
	public static final String PARAM_HOUSE_WORK = "house_work";
	public static final String PARAM_COOK = "cook";
	public static final String PARAM_PET = "pet";
	public static final String PARAM_CHILDREN = "children";
	public static final String PARAM_CONSUME = "consume";
	public static final String PARAM_MARRY_TIME = "marrytime";
	public static final String PARAM_SOUND = "soundnote";
	
	public static final String PARAM_ZODIAC = "zodiac";
	public static final String PARAM_BLOOD = "blood";
	public static final String PARAM_JOB = "job";
	public static final String PARAM_SHORTNOTE = "shortnote";

	static {
		ATTRS.add(PARAM_ZODIAC);
		ATTRS.add(PARAM_JOB);
		ATTRS.add(PARAM_BLOOD);
		ATTRS.add(PARAM_SHORTNOTE);
		ATTRS.add(PARAM_JOB_STATUS);
		ATTRS.add(PARAM_REST_HABIT);
		ATTRS.add(PARAM_SPORTS_HABIT);
		ATTRS.add(PARAM_SMOKE);
		ATTRS.add(PARAM_DRINK);
		ATTRS.add(PARAM_HOUSE_WORK);
		ATTRS.add(PARAM_COOK);
		ATTRS.add(PARAM_PET);
		ATTRS.add(PARAM_CHILDREN);
		ATTRS.add(PARAM_CONSUME);
		ATTRS.add(PARAM_MARRY_TIME);
		ATTRS.add(PARAM_SOUND);
	}
	
	/**
	 * An exact string match; shortnote is listed here but not in UserBean's list, although
	 * UserBean reads the same key.
	 */
	public static boolean hasAttr(String key) {
		return ATTRS.contains(key);
	}
	
	public UserDetailBean(JSONObject obj) {
		super(obj);
	}
	
	public Integer getJobStatus() {
		return getInt(PARAM_JOB_STATUS);
	}
	
	public Integer getRestHabit() {
		return getInt(PARAM_REST_HABIT);
	}
	
	public Integer getSportsHabit() {
		return getInt(PARAM_SPORTS_HABIT);
	}
	
	public Integer getSmoke() {
		return getInt(PARAM_SMOKE);
	}
	
	public Integer getDrink() {
		return getInt(PARAM_DRINK);
	}
	
	public Integer getHouseWork() {
		return getInt(PARAM_HOUSE_WORK);
	}
	
	public Integer getCook() {
		return getInt(PARAM_COOK);
	}
	
	public Integer getChildren() {
		return getInt(PARAM_CHILDREN);
	}
	
	public Integer getPet() {
		return getInt(PARAM_PET);
	}
	
	public Integer getConsume() {
		return getInt(PARAM_CONSUME);
	}
	
	public Integer getMarryTime() {
		return getInt(PARAM_MARRY_TIME);
	}
	
    public String getShortNote() {
        // HTML entities are unescaped, e.g. "&lt;3" becomes "<3", and storeUserSettings saves this
        // unescaped text.
        return StringEscapeUtils.unescapeHtml(getString(PARAM_SHORTNOTE));
    }
    
    /**
     * Unlike shortnote, this string is returned without unescaping.
     */
    public String getSound() {
        return getString(PARAM_SOUND);
    }
    
    public Integer getZodiac() {
        return getInt(PARAM_ZODIAC);
    }
    
    public Integer getJob() {
        return getInt(PARAM_JOB);
    }
    
    public Integer getBlood() {
        return getInt(PARAM_BLOOD);
    }
    
    /**
     * All 16 writes always run because |= does not short-circuit; the result is true if any write
     * reported true, and false only when every write reports false. Absent fields are passed on as
     * null.
     */
    public boolean storeUserSettings() {
        // The writes follow the alphabetical order of the constant names, not the order of ATTRS,
        // with soundnote placed last.
        boolean result = UserInfoSettings.setCurrentUserInfo(PARAM_BLOOD, getBlood());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_CHILDREN, getChildren());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_CONSUME, getConsume());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_COOK, getCook());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_DRINK, getDrink());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_HOUSE_WORK, getHouseWork());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_JOB, getJob());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_JOB_STATUS, getJobStatus());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_MARRY_TIME, getMarryTime());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_PET, getPet());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_REST_HABIT, getRestHabit());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SHORTNOTE, getShortNote());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SMOKE, getSmoke());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SPORTS_HABIT, getSportsHabit());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_ZODIAC, getZodiac());
        result |= UserInfoSettings.setCurrentUserInfo(PARAM_SOUND, getSound());
        
        return result;
    }
}
