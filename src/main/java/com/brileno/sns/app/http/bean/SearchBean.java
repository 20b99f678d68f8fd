/*
 * Builds the request parameters for a user search from the current user's saved search
 * preferences. Each preference is read from UserInfoSettings under its SETTINGS_ key and copied
 * into a Bundle under the prefix plus the matching request name, skipping null or empty values.
 * The base criteria are always checked; four extra criteria are added only when the service flag
 * test passes, and that flag is read under the same key UserBean.storeUserSettings writes.
 */
package com.brileno.sns.app.http.bean;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.UserInfoSettings;

public class SearchBean {
	
	/**
	 * Prefix for every Bundle key, joined with a dot, e.g. age_start is sent as
	 * searchBean.age_start.
	 */
	private static final String TAG = "searchBean";
	
	/**
	 * The public SETTINGS_ names are the storage keys; the private SEARCH_ names are the request
	 * names that follow the prefix.
	 */
	public static final String SETTINGS_SEARCH_AGE_START = "search_age_start";
	private static final String SEARCH_AGE_START = "age_start";
	public static final String SETTINGS_SEARCH_AGE_END = "search_age_end";
	private static final String SEARCH_AGE_END = "age_end";
	
	public static final String SETTINGS_SEARCH_EDUCATION = "search_education";
	private static final String SEARCH_EDUCATION = "education";
	
	public static final String SETTINGS_SEARCH_HEIGHT_START = "search_height_start";
	private static final String SEARCH_HEIGHT_START = "height_start";
	public static final String SETTINGS_SEARCH_HEIGHT_END = "search_height_end";
	private static final String SEARCH_HEIGHT_END = "height_end";
	
	public static final String SETTINGS_SEARCH_CITY = "search_city";
	private static final String SEARCH_CITY = "city";
	public static final String SETTINGS_SEARCH_PROVINCE = "search_province";
	private static final String SEARCH_PROVINCE = "province";
	
	public static final String SETTINGS_SEARCH_ZODIAC = "search_zodiac";
	private static final String SEARCH_ZODIAC = "zodiac";
	
	public static final String SETTINGS_SEARCH_INCOME = "search_income_month";
	private static final String SEARCH_INCOME = "income_month";
	
	public static final String SETTINGS_SEARCH_NCITY = "search_ncity";
	private static final String SEARCH_NCITY = "ncity";
	public static final String SETTINGS_SEARCH_NPROVINCE = "search_nprovince";
	private static final String SEARCH_NPROVINCE = "nprovince";
	
	/**
	 * Returns a new Bundle on each call, empty when nothing is saved; a stored "30" under
	 * SETTINGS_SEARCH_AGE_END becomes searchBean.age_end = "30".
	 */
	public static Bundle createSearchRequest(Context context) {
		Bundle params = new Bundle();
		
		String temp;
		
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_AGE_START);
		// Here and in each check below, TextUtils.isEmpty is true for both null and "", so an
		// unset preference adds no key at all rather than a blank one.
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_AGE_START, temp);
		}
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_AGE_END);
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_AGE_END, temp);
		}
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_EDUCATION);
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_EDUCATION, temp);
		}
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_HEIGHT_START);
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_HEIGHT_START, temp);
		}
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_HEIGHT_END);
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_HEIGHT_END, temp);
		}
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_CITY);
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_CITY, temp);
		}
		temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_PROVINCE);
		if(!TextUtils.isEmpty(temp)) {
			params.putString(TAG + '.' + SEARCH_PROVINCE, temp);
		}
		
		// extra search criteria are only sent when the user's service flag grants feature 4
		if(BillingUtils.isEndued(UserInfoSettings.getIntInfoForCurrentUser(UserBean.PARAM_SERVICE_FLAG, 0), 4)) {
			temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_ZODIAC);
			if(!TextUtils.isEmpty(temp)) {
				params.putString(TAG + '.' + SEARCH_ZODIAC, temp);
			}
			temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_INCOME);
			if(!TextUtils.isEmpty(temp)) {
				params.putString(TAG + '.' + SEARCH_INCOME, temp);
			}
			// Province comes before city here, the reverse of the base order; this makes no
			// difference because Bundle entries are looked up by key.
			temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_NPROVINCE);
			if(!TextUtils.isEmpty(temp)) {
				params.putString(TAG + '.' + SEARCH_NPROVINCE, temp);
			}
			temp = UserInfoSettings.getCurrentUserInfo(SETTINGS_SEARCH_NCITY);
			if(!TextUtils.isEmpty(temp)) {
				params.putString(TAG + '.' + SEARCH_NCITY, temp);
			}
		}
		
		return params;
	}
}
