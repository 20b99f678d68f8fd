/*
 * Wraps the polling interval settings from the "front" and "behind" keys. Both getters return a
 * boxed Integer, which is null when the key is missing, so callers can tell absence apart from 0.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

/**
 * 轮询时间设置
 *
 */
public class IntervalBean extends JSONBean {
	private static final String KEY_FOREGROUND = "front";
	private static final String KEY_BACKGROUND = "behind";
	
	public IntervalBean(JSONObject json) {
		super(json);
	}
	
	public Integer getForegroundInterval() {
		return getInt(KEY_FOREGROUND);
	}
	
	public Integer getBackgroundInterval() {
		return getInt(KEY_BACKGROUND);
	}
}
