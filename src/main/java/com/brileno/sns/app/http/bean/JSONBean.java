/*
 * Base for all the beans here. It wraps one JSONObject, and every typed getter catches
 * JSONException and returns null, so a missing key and a value of the wrong type look the same.
 * Android's org.json getters coerce where they can; for example, getInt on the string "5" gives 5.
 * Subclasses build their fields on these null-returning reads.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONBean {
	private JSONObject mJSONObject;
	/**
	 * The getters call straight into the stored object, so json must be non-null before any getter
	 * is used. Only toCache checks for null.
	 */
	public JSONBean(JSONObject json){
		mJSONObject = json;
	}
	
	public String getString(String key){
		try {
			return mJSONObject.getString(key);
		} catch (JSONException e) {
		}
		return null;
	}
	
	public Boolean getBoolean(String key){
		try {
			return mJSONObject.getBoolean(key);
		} catch (JSONException e) {
		}
		return null;
	}
	
	public Integer getInt(String key){
		try {
			return mJSONObject.getInt(key);
		} catch (JSONException e) {
		}
		return null;
	}
	
	public Double getDouble(String key){
		Double vl = null;
		try {
			vl = mJSONObject.getDouble(key);
		} catch (JSONException e) {
		}
		return vl;
	}
	
	public Long getLong(String key){
		Long vl = null;
		try {
			vl = mJSONObject.getLong(key);
		} catch (JSONException e) {
		}
		return vl;
	}

	public Object get(String key) {
		Object vl = null;
		try {
			vl = mJSONObject.get(key);
		} catch (JSONException e) {
		}
		return vl;
	}

	public JSONObject getJSONObject(String key) {
		JSONObject vl = null;
		try {
			vl = mJSONObject.getJSONObject(key);
		} catch (JSONException e) {
		}
		return vl;
	}

	public JSONArray getJSONArray(String key) {
		JSONArray vl = null;
		try {
			vl = mJSONObject.getJSONArray(key);
		} catch (JSONException e) {
		}
		return vl;
	}
	
	/**
	 * take the array of string as a single string split with ',' e.g. ["str1"，"str2"] -->
	 * "str1,str2"
	 */
	public String getStringForArray(String key) {
		// A non-array value or a missing key gives null, and so does an empty array. ["a","b"]
		// gives "a,b", and entries that cannot be read as strings are skipped.
		Object obj = get(key);
		if (obj != null && obj instanceof JSONArray) {
			String value = null;
			JSONArray jsa = (JSONArray) obj;
			for (int i = 0; i < jsa.length(); i++) {
				try {
					String args = jsa.getString(i);
					if (args != null) {
						if (value == null) {
							value = args;
						} else {
							value += "," + args;
						}
					}
				} catch (JSONException e) {
				}
			}
			return value;
		}
		return null;
	}
	
	/**
	 * Serialises the wrapped object for caching, or returns null when no object was given.
	 */
	public String toCache(){
		return mJSONObject==null?null:mJSONObject.toString();
	}
}
