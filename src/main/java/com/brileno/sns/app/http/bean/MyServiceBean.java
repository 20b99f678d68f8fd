/*
 * Extends the service wrapper with a start time, a count and a left value, each read from its own
 * key and falling back to 0 when absent.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class MyServiceBean extends ServiceBean {
	
	private static final String KEY_STARTTIME = "startdate";
	private static final String KEY_COUNT = "count";
	private static final String KEY_LEFT = "left";
	
	public MyServiceBean(JSONObject obj) {
		super(obj);
	}
	
	public long getStartTime() {
		Long temp = getLong(KEY_STARTTIME);
		
		// The raw value is multiplied by 1000, so 1500 becomes 1500000; an absent value stays 0.
		return temp == null ? 0 : temp * 1000;
	}
	
	public int getCount() {
		Integer temp = getInt(KEY_COUNT);
		
		return temp == null ? 0 : temp;
	}
	
	public int getLeft() {
		Integer temp = getInt(KEY_LEFT);
		
		return temp == null ? 0 :temp;
	}
}
