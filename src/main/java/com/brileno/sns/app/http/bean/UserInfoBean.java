/*
 * Wraps a full user response and returns typed wrappers for its nested sections, looked up by the
 * TAG constants of UserBean, UserDetailBean and PhotoArrayBean or by literal keys for the rest.
 * Each getter builds a new wrapper on every call and returns null when its section is absent.
 */
package com.brileno.sns.app.http.bean;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserInfoBean extends JSONBean {

	public UserInfoBean(JSONObject obj) {
		super(obj);
	}

	public UserBean getBaseInfo() {
		JSONObject obj = getJSONObject(UserBean.TAG);

		return obj != null ? new UserBean(obj) : null;
	}

	public UserDetailBean getDetailInfo() {
		JSONObject obj = getJSONObject(UserDetailBean.TAG);

		return obj != null ? new UserDetailBean(obj) : null;
	}

	public UserInterestBean getInterestInfo() {
		JSONObject obj = getJSONObject("userInterest");

		return obj != null ? new UserInterestBean(obj) : null;
	}

	public PhotoArrayBean getPhotos() {
		JSONArray obj = getJSONArray(PhotoArrayBean.TAG);

		return obj != null ? new PhotoArrayBean(obj) : null;
	}

	public ActivityBean getActivities() {
		JSONObject obj = getJSONObject("activity");

		return obj != null ? new ActivityBean(obj) : null;
	}
	
	public GiftArrayBean getGifts() {
		JSONObject obj = getJSONObject("giftdetail");
		
		return obj != null ? new GiftArrayBean(obj) : null;
	}
}
