/*
 * Adds relation fields to a gift: a date, plus sender and receiver ids and names, each read from
 * its own key.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

/**
 * 礼物关系
 *
 */
public class GiftRelationBean extends GiftBean {
	private static final String KEY_DATE = "date";
	private static final String KEY_FROM = "from";
	private static final String KEY_FROM_NAME = "fromname";
	private static final String KEY_TO = "to";
	private static final String KEY_TO_NAME = "toname";
	
	public GiftRelationBean(JSONObject json) {
		super(json);
	}
	
	/**
	 * Multiplied by 1000, so 1700 becomes 1700000; a missing value gives 0.
	 */
	public long getDate() {
		Long time = getLong(KEY_DATE);
		return (time==null?0:time)*1000;
	}
	
	public String getSenderId() {
		return getString(KEY_FROM);
	}
	
	public String getSenderName() {
		return getString(KEY_FROM_NAME);
	}
	
	public String getReceiverId() {
		return getString(KEY_TO);
	}
	
	public String getReceiverName() {
		return getString(KEY_TO_NAME);
	}
}
