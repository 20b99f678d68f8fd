/*
 * Wraps one blacklist entry with user id, nickname and figure URL. The nickname is HTML-unescaped
 * on read.
 */
package com.brileno.sns.app.http.bean;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONObject;

public class BlackListInfoBean extends JSONBean {
	public static final String KEY_USER_ID = "userId";
	public static final String KEY_NICK_NAME = "nickname";
	public static final String KEY_FIGURE_URL = "figureurl";
	
	public BlackListInfoBean(JSONObject json) {
		super(json);
	}
	
	public String getUserId() {
		return getString(KEY_USER_ID);
	}
	
	/**
	 * Turns HTML entities back into characters, so "a&amp;b" becomes "a&b". A missing key passes
	 * null through.
	 */
	public String getNickName() {
		return StringEscapeUtils.unescapeHtml(getString(KEY_NICK_NAME));
	}
	
	public String getFigureUrl() {
		return getString(KEY_FIGURE_URL);
	}
}
