/*
 * Wraps one comment with content, receiver id and name, comment id and time. The author UserBean
 * is built from the same JSON object. The string getters return null for missing keys.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONObject;

public class CommentBean extends JSONBean {
	private static final String KEY_COMMENT_ID = "commentid";
	private static final String KEY_TIME = "createtime";
	private static final String KEY_CONTENT = "content";
	private static final String KEY_RECEID = "receid";
	private static final String KEY_RECENAME = "receName";
	private final UserBean owner;

	public CommentBean(JSONObject json) {
		super(json);
		
		owner = new UserBean(json);
	}
	
	public String getContent() {
		return getString(KEY_CONTENT);
	}
	
	public String getReceiverId(){
		return getString(KEY_RECEID);
	}
	
	public String getReceiverName(){
		return getString(KEY_RECENAME);
	}
	
	public String getCommentId(){
		return getString(KEY_COMMENT_ID);
	}
	
	/**
	 * Multiplied by 1000, so 1700 becomes 1700000; a missing value gives 0.
	 */
	public long getTime() {
		Long time = getLong(KEY_TIME);
		return (time==null?0:time)*1000;
	}
	
	public UserBean getOwner() {
		return owner;
	}
}
