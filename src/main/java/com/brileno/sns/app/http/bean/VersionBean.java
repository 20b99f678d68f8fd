/*
 * Reads the server's latest version code, download link and description from a JSON response. A
 * missing version code reads as 0.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class VersionBean extends JSONBean {

	private static final String KEY_VERSION = "versionCode";
	private static final String KEY_URL = "downloadLink";
	private static final String KEY_DESC = "describe";

	public VersionBean(JSONObject json) {
		super(json);
	}

	public int getVersion() {
		Integer value = getInt(KEY_VERSION);
		// A null from getInt becomes 0, which is below any positive installed version code.
		return value == null ? 0 : value;
	}

	public String getDownloadUrl() {
		return getString(KEY_URL);
	}

	public String getDescription() {
		return getString(KEY_DESC);
	}
}
