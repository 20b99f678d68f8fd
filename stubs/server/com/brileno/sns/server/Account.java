/*
 * One account of the replacement server, made on its first sign-in and keyed by its openid,
 * which is also its userid. Profile fields are kept under the keys the app's beans read.
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Account {
	/** The keys of the base profile (userInfo.*) that a save may set. */
	static final String[] INFO_KEYS = { "nickname", "userkey", "sex", "birthday", "province", "city",
			"age", "nprovince", "ncity", "education", "figureurl", "status", "income_month", "height" };
	static final String[] DETAIL_KEYS = { "job_status", "rest_habit", "sports_habit", "smoke", "drink",
			"house_work", "cook", "pet", "children", "consume", "marrytime", "soundnote", "zodiac", "blood",
			"job", "shortnote" };
	static final String[] INTEREST_KEYS = { "food", "hobby", "movie", "music", "travel", "book", "sports",
			"entertainment" };

	final String openid;
	boolean registered;
	/** Base profile, under the UserBean keys (sex, birthday in seconds, province, city...). */
	final JSONObject info = new JSONObject();
	/** Details, under the UserDetailBean keys. */
	final JSONObject detail = new JSONObject();
	/** Interests: each key holds a JSON array of codes. */
	final JSONObject interest = new JSONObject();
	/** Album photos: {photo_id, photo_url}. */
	final List<JSONObject> photos = new ArrayList<JSONObject>();
	int nextPhotoId = 1;
	boolean vip;
	boolean cert;
	/** Epoch seconds of the last sign-in. */
	long lastVisit;
	double latitude;
	double longitude;
	boolean located;
	int meili;
	/** The day (yyyy-MM-dd) of the last daily sign-in. */
	String signedDay;
	/** A sex change asked for and not yet made. */
	boolean sexChangeAsked;
	final Set<String> blacklist = new LinkedHashSet<String>();
	/** The imageid of the chosen chat background, or null. */
	String chatBackground;

	Account(String openid) {
		this.openid = openid;
	}

	String userid() {
		return openid;
	}

	String nickname() {
		return info.optString("nickname", openid);
	}

	/** A service flag of the VIP services: a VIP has them all. */
	int serviceflag() {
		return vip ? 255 : 0;
	}

	boolean hasSound() {
		return detail.optString("soundnote", "").length() > 0;
	}

	/** Age in whole years from the birthday, 0 when unknown. */
	int age() {
		long birthday = info.optLong("birthday", 0);
		if (birthday == 0) {
			return 0;
		}
		return java.time.Period.between(Data.day(birthday), java.time.LocalDate.now()).getYears();
	}

	/** The flat UserBean of this account, as lists and profiles show it. */
	JSONObject userBean() throws JSONException {
		JSONObject o = new JSONObject();
		for (String key : INFO_KEYS) {
			if (info.has(key)) {
				o.put(key, info.get(key));
			}
		}
		o.put("userid", userid());
		o.put("nickname", escape(nickname()));
		o.put("shortnote", escape(detail.optString("shortnote", "")));
		if (info.has("figureurl")) {
			o.put("avatarURL", info.getString("figureurl"));
		}
		o.put("age", age());
		o.put("isVip", vip);
		o.put("isCert", cert);
		o.put("serviceflag", serviceflag());
		o.put("photocount", photos.size());
		o.put("hasSoundnote", hasSound());
		o.put("lastvisittime", lastVisit);
		o.put("meili", meili);
		o.put("isChangeSex", sexChangeAsked ? 1 : 0);
		o.put("signed", Data.today().equals(signedDay));
		if (located) {
			o.put("latitude", latitude);
			o.put("longitude", longitude);
		}
		return o;
	}

	JSONObject detailBean() throws JSONException {
		JSONObject o = new JSONObject(detail.toString());
		o.put("shortnote", escape(detail.optString("shortnote", "")));
		return o;
	}

	JSONArray photosBean() {
		return new JSONArray(photos);
	}

	/** The app unescapes nicknames and notes as HTML. */
	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The userids recommend.do already dealt to this account on recommendedDay (yyyy-MM-dd). */
	final Set<String> recommended = new LinkedHashSet<String>();
	String recommendedDay;
	/** Complaints about this account: {from, type (1..6), time (s)}. */
	final List<JSONObject> complaints = new ArrayList<JSONObject>();
	/** Problems this account reported: {content, qq, model, imageFile, time (s)}. */
	final List<JSONObject> problems = new ArrayList<JSONObject>();
}
