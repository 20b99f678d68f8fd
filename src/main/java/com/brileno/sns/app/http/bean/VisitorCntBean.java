/*
 * Exposes three visitor counters from a JSON response. Each getter returns 0 instead of null when
 * getInt finds no value.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class VisitorCntBean extends JSONBean {

	/**
	 * These are the server's key names. They are mapped to clearer getter names below.
	 */
	private static final String KEY_TODAY_VISITORS = "todaylookcnt";
	private static final String KEY_NEW_VISITORS = "newcnt";
	private static final String KEY_ALL_VISITORS = "lookcnt";

	public VisitorCntBean(JSONObject json) {
		super(json);
	}

	public int getNewCount() {
		Integer value = getInt(KEY_NEW_VISITORS);
		return value == null ? 0 : value;
	}

	public int getTodayCount() {
		Integer value = getInt(KEY_TODAY_VISITORS);
		return value == null ? 0 : value;
	}

	public int getAllCount() {
		Integer value = getInt(KEY_ALL_VISITORS);
		return value == null ? 0 : value;
	}

}
