/*
 * Wraps one message with sender id, receiver id, content, send time and status. Strings and status
 * are null when their key is missing.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class MessageBean extends JSONBean {
	
	private static final String PARAM_SENDER = "senderid";
	private static final String PARAM_RECEIVER = "receiverid";
	private static final String PARAM_CONTENT = "content";
	private static final String PARAM_SEND_TIME = "sendtime";
	private static final String PARAM_STATUS = "status";
	
	public MessageBean(JSONObject json) {
		super(json);
	}
	
	public String getSender() {
		return getString(PARAM_SENDER);
	}
	
	public String getReceiver() {
		return getString(PARAM_RECEIVER);
	}
	
	public String getContent() {
		return getString(PARAM_CONTENT);
	}
	
	/**
	 * Multiplied by 1000, so 1700 becomes 1700000; a missing value gives 0.
	 */
	public long getSendTime() {
		Long time = getLong(PARAM_SEND_TIME);
		return (time==null?0:time)*1000;
	}
	
	public Integer getStatus() {
		return getInt(PARAM_STATUS);
	}
}
