/*
 * Wraps one chat background entry: id, title, url, the url under url_yulan, and description. Each
 * getter returns null when its key is missing or cannot be read as a string.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class ChatBgBean extends JSONBean {
	private static final String KEY_ID = "imageid";
	private static final String KEY_TITLE = "title";
	private static final String KEY_URL = "url";
	private static final String KEY_URL_PRE = "url_yulan";
	private static final String KEY_DESC = "description";
	
	public ChatBgBean(JSONObject json) {
		super(json);
	}
	
	public String getId() {
		return getString(KEY_ID);
	}
	
	public String getTitle() {
		return getString(KEY_TITLE);
	}
	
	public String getUrl() {
		return getString(KEY_URL);
	}
	
	public String getUrlPre() {
		return getString(KEY_URL_PRE);
	}
	
	public String getDesc() {
		return getString(KEY_DESC);
	}
}
