/*
 * Wraps a JSON object of eight fixed interest categories, returns each one through the base
 * class's array-to-string getter, and copies all of them into the current user's stored info.
 * ATTRS lets callers check whether a key belongs to this set. storeUserSettings reports whether
 * any of the eight writes returned true.
 */
package com.brileno.sns.app.http.bean;

import com.brileno.sns.app.data.UserInfoSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class UserInterestBean extends JSONBean {

	public static final String TAG = "userInterest";

	public static final String PARAM_FOOD = "food";
	public static final String PARAM_HOBBY = "hobby";
	public static final String PARAM_MOVIE = "movie";
	public static final String PARAM_MUSIC = "music";
	public static final String PARAM_TRAVEL = "travel";
	public static final String PARAM_BOOK = "book";
	public static final String PARAM_SPORTS = "sports";
	public static final String PARAM_ENTERTAINMENT = "entertainment";

	/**
	 * Filled once by the static block below with the same eight keys. contains() does a linear
	 * scan, which costs little for eight entries.
	 */
	private static final List<String> ATTRS = new ArrayList<String>();
	static {
		ATTRS.add(PARAM_FOOD);
		ATTRS.add(PARAM_HOBBY);
		ATTRS.add(PARAM_MOVIE);
		ATTRS.add(PARAM_MUSIC);
		ATTRS.add(PARAM_TRAVEL);
		ATTRS.add(PARAM_BOOK);
		ATTRS.add(PARAM_SPORTS);
		ATTRS.add(PARAM_ENTERTAINMENT);
	}

	/**
	 * Matching is exact and case-sensitive. A null argument returns false because the list never
	 * holds null.
	 */
	public static boolean hasAttr(String attr) {
		return ATTRS.contains(attr);
	}

	public UserInterestBean(JSONObject json) {
		super(json);
	}

	public String getBook() {
		return super.getStringForArray(PARAM_BOOK);
	}

	public String getFood() {
		return super.getStringForArray(PARAM_FOOD);
	}

	public String getHobby() {
		return super.getStringForArray(PARAM_HOBBY);
	}

	public String getMovie() {
		return super.getStringForArray(PARAM_MOVIE);
	}

	public String getMusic() {
		return super.getStringForArray(PARAM_MUSIC);
	}

	public String getTravel() {
		return super.getStringForArray(PARAM_TRAVEL);
	}

	public String getSports() {
		return super.getStringForArray(PARAM_SPORTS);
	}

	public String getEntertainment() {
		return super.getStringForArray(PARAM_ENTERTAINMENT);
	}

	/**
	 * The order of the writes differs from ATTRS, but every key is written on every call.
	 */
	public boolean storeUserSettings() {
		boolean updated = false;
		// The non-short-circuit |= makes every setter run even after an earlier one has returned
		// true. With || the later categories would not be stored.
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_BOOK, getBook());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_ENTERTAINMENT, getEntertainment());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_FOOD, getFood());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_HOBBY, getHobby());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_MOVIE, getMovie());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_MUSIC, getMusic());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_SPORTS, getSports());
		updated |= UserInfoSettings.setCurrentUserInfo(PARAM_TRAVEL, getTravel());
		return updated;
	}
}
