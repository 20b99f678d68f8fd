/*
 * Wraps a login reply with birthday, province, city and the status under "regstatus". All values
 * come back boxed and are null when absent; the birthday is returned as stored, not scaled.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class LoginBean extends JSONBean {
	private static final String KEY_BIRTHDAY = "birthday";
	private static final String KEY_PROVINCE = "province";
	private static final String KEY_CITY = "city";
	private static final String KEY_STATUS = "regstatus";
	
	public LoginBean(JSONObject json) {
		super(json);
	}
	
	public Long getBirdthday() {
		return getLong(KEY_BIRTHDAY);
	}
	
	public String getProvince() {
		return getString(KEY_PROVINCE);
	}
	
	public String getCity() {
		return getString(KEY_CITY);
	}
	
	public Integer getStatus() {
		return getInt(KEY_STATUS);
	}

}
