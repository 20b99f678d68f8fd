/*
 * Wraps one comment on an activity. The sender UserBean is built from the same JSON object, and
 * the getters return null or 0 when a key is missing.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class ActivityCommentBean extends JSONBean {
	private static final String KEY_TOP_CONTENT = "topcontent";
	private static final String KEY_BOTTOM_CONTENT = "bottomcontent";
	private static final String KEY_ACTIVITY_ID = "activityid";
	private static final String KEY_COMMENT_ID = "commentid";
	private static final String KEY_TIME = "createtime";
	private static final String KEY_ACT = "isActy";
	
	private final UserBean sender;
	
	public ActivityCommentBean(JSONObject json) {
		super(json);
		sender = new UserBean(json);
	}
	
	public String getActivityId() {
		return getString(KEY_ACTIVITY_ID);
	}
	
	public String getCommentId() {
		return getString(KEY_COMMENT_ID);
	}
	
	public String getTopContent() {
		return getString(KEY_TOP_CONTENT);
	}
	
	public String getBottomContent() {
		return getString(KEY_BOTTOM_CONTENT);
	}
	
	/**
	 * Multiplied by 1000, so 1700 becomes 1700000; a missing value gives 0.
	 */
	public long getTime() {
		Long time = getLong(KEY_TIME);
		return (time==null?0:time)*1000;
	}
	
	public UserBean getOwner() {
		return sender;
	}
	
	/**
	 * isAct and isTop read the same "isActy" key: 1 makes isAct true, 2 makes isTop true, and any
	 * other value or a missing key makes both false.
	 */
	public boolean isAct() {
		Integer vl = getInt(KEY_ACT);
		return vl!=null && vl==1;
	}
	
	public boolean isTop() {
		Integer vl = getInt(KEY_ACT);
		return vl!=null && vl==2;
	}
}
