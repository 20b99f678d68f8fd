/*
 * Wraps an advert's JSON and exposes only its "advertpic" value, which is null when absent.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

/**
 * 广告
 *
 */
public class AdvertBean extends JSONBean {
	private static final String KEY_ADV_PIC = "advertpic";
	
	public AdvertBean(JSONObject json) {
		super(json);
	}
	
	public String getAdvPicUrl() {
		return getString(KEY_ADV_PIC);
	}

}
