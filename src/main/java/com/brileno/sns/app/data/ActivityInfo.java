/*
 * Holds one activity post built from either of two server beans, with its owner wrapped as a
 * UserInfo and counters that callers adjust locally as praises and comments happen. update() pulls
 * fresh counters from a newer copy.
 */
package com.brileno.sns.app.data;

import com.brileno.sns.app.http.bean.ActivityBean;
import com.brileno.sns.app.http.bean.ActivityCommentBean;

import java.io.Serializable;

public class ActivityInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String activityId;
	private long time;
	private int praiseCount;
	private String content;
	private int commentCount;
	private UserInfo owner;

	public ActivityInfo(ActivityBean activity) {
		this.activityId = activity.getActivityId();
		this.time = activity.getTime();
		this.content = activity.getContent();

		this.praiseCount = activity.getPraiseCount();
		this.commentCount = activity.getCommentCount();

		owner = new UserInfo(activity.getOwner());
	}

	/**
	 * When built from a comment bean, the content comes from the bean's top content and both
	 * counters stay at zero.
	 */
	public ActivityInfo(ActivityCommentBean activity) {
		this.activityId = activity.getActivityId();
		this.time = activity.getTime();
		this.content = activity.getTopContent();
		owner = new UserInfo(activity.getOwner());
	}

	public String getActivityId() {
		return this.activityId;
	}

	public long getTime() {
		return this.time;
	}

	public int getPraiseCount() {
		return praiseCount;
	}

	public String getContent() {
		return content;
	}

	public UserInfo getOwner() {
		return owner;
	}

	public void setPraised() {
		praiseCount++;
	}

	public void commentAdded() {
		commentCount++;
	}

	public void commentDeleted() {
		commentCount--;
	}
	
	public int getCommentCount(){
		return commentCount;
	}
	
	/**
	 * Copies only the two counters, so this instance keeps its own id, time, content and owner.
	 */
	public void update(ActivityInfo activityInfo){
		this.commentCount = activityInfo.commentCount;
		this.praiseCount = activityInfo.praiseCount;
	}
}
