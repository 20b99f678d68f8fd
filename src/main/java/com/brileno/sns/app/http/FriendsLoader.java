/*
 * Pages through one of three follow lists for a user, collecting UserBean entries from successive
 * replies into one list. Loader calls onLoaded once per reply. A false return makes it send
 * another request built from requestParams, which then carries the advanced page number. A true
 * return ends loading after onFriendsLoaded has been called once.
 */
package com.brileno.sns.app.http;

import android.os.Bundle;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FriendsLoader extends Loader {
	/**
	 * 1-based page counter sent as the page parameter. It advances only after a non-empty page, so
	 * the next request asks for the following page.
	 */
	private int pageNum = 1;
	/**
	 * The same list instance grows across pages and is the one handed to onFriendsLoaded.
	 */
	private final List<UserBean> friends = new ArrayList<UserBean>();

	protected final int mFriendType;

	public FriendsLoader(String userId, int type, boolean runInBackground) {
		super(userId, runInBackground);
		mFriendType = type;
	}

	@Override
	protected boolean onLoaded(JSONObject json) {
		JSONArray ja = null;
		try {
			// A missing or non-array results key, or a null json (the NullPointerException is
			// caught too), leaves ja null and reports failure below.
			ja = json.getJSONArray(ResultCode.RESULT_LIST);
		} catch (Exception e) {
		}

		if (ja != null) {
			// An empty page marks the end of the list. For example, if pages 1 and 2 each return
			// 20 entries and page 3 returns [], the callback gets 40 friends.
			if (ja.length() == 0) {
				onFriendsLoaded(friends);
				return true;
			}
			
			for (int i = 0; i < ja.length(); i++) {
				try {
					// Entries that fail to parse are dropped silently, so the total can be below
					// what the server listed.
					UserBean friend = new UserBean(ja.getJSONObject(i));
					friends.add(friend);
				} catch (JSONException e1) {}
			}
			
			pageNum++;
			
			// For another user, loading stops after the first page. For the current openID it
			// falls through to false, so Loader requests the next page.
			if (!Utils.isEqual(mUserId, TencentManager.getInstance().getOpenID())) {
				onFriendsLoaded(friends); //查看他人时，只有第一页
				return true;
			}
		} else {
			onFriendsLoaded(null);
			return true;
		}
		
		return false;
	}

	@Override
	public Bundle requestParams() {
		Bundle params = new Bundle();
		params.putString(RequestAction.PARAM_USER_ID, mUserId);
		params.putString(RequestAction.PARAM_PAGE, String.valueOf(pageNum));
		return params;
	}

	@Override
	public String requestAction() {
		switch (mFriendType) {
		case UserInfoSettings.TYPE_FRIEND_I_ATTENTION:
			return RequestAction.ACTION_I_ATTENTION;
		case UserInfoSettings.TYPE_FRIEND_ATTENTION_I:
			return RequestAction.ACTION_ATTENTION_I;
		case UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION:
			return RequestAction.ACTION_BOTH_ATTENTION;
		default:
			// An unknown type only fails when a request is built, in load() or a follow-up
			// request, not in the constructor.
			throw new RuntimeException("unknown friend type " + mFriendType);
		}
	}

	/**
	 * @param friends 用户好友列表，失败则为null
	 */
	public abstract void onFriendsLoaded(List<UserBean> friends);
}
