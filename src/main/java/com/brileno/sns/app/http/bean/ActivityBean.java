/*
 * Wraps one activity entry's JSON. It reads id, content, time and counts through JSONBean's
 * null-on-missing getters and builds the owner UserBean from the same object. hasAttr is true only
 * for names in ATTRS, which holds just KEY_CONTENT.
 */
package com.brileno.sns.app.http.bean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 交友活动
 *
 */
public class ActivityBean extends JSONBean {
	public static final String TAG = "activity";
	public static final String KEY_CONTENT = "content";
	private static final List<String> ATTRS = new ArrayList<String>(); 
	private static final String KEY_ACTIVITY_ID = "activityid";
	private static final String KEY_TIME = "createtime";
	private static final String KEY_PRAISE_COUNT = "top_count";
	private static final String KEY_COMMENT_COUNT = "review_count";
	
	private final UserBean owner;
	
	static {
		ATTRS.add(KEY_CONTENT);
	}
	
	public ActivityBean(JSONObject json) {
		super(json);
		
		owner = new UserBean(json);
	}
	
	public String getActivityId() {
		return getString(KEY_ACTIVITY_ID);
	}
	
	public String getContent() {
		return getString(KEY_CONTENT);
	}
	
	/**
	 * The stored value is multiplied by 1000, so 1700 becomes 1700000. A missing or non-numeric
	 * value gives 0.
	 */
	public long getTime() {
		Long time = getLong(KEY_TIME);
		return (time==null?0:time)*1000;
	}
	
	/**
	 * Missing counts read as 0, here and in getCommentCount.
	 */
	public int getPraiseCount() {
		Integer prCount = getInt(KEY_PRAISE_COUNT);
		return prCount==null?0:prCount;
	}
	
	public int getCommentCount() {
		Integer cmCount = getInt(KEY_COMMENT_COUNT);
		return cmCount==null?0:cmCount;
	}
	
	public UserBean getOwner() {
		return owner;
	}
	
	public static boolean hasAttr(String name) {
		return ATTRS.contains(name);
	}

}
