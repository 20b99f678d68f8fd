/*
 * Loader that requests one user's info, sending userid as its only parameter, and passes the
 * parsed result to the subclass's onUserInfoLoaded. The onlyBase flag switches the action from
 * "set.do" to its "getBaseUserInfo" variant.
 */
package com.brileno.sns.app.http;

import android.os.Bundle;
import android.os.Looper;

import com.brileno.sns.app.http.bean.UserInfoBean;

import org.json.JSONObject;

public abstract class UserInfoLoader extends Loader {
	private final boolean onlyBase;
	
	public UserInfoLoader(String userid, boolean background) {
		this(userid, background, false);
	}
	public UserInfoLoader(String userid, boolean background, boolean onlyBase) {
		super(userid, background);
		this.onlyBase = onlyBase;
	}

	/**
	 * Same as the four-argument form with onlyBase false.
	 */
	public UserInfoLoader(String userid, boolean background, Looper looper) {
		this(userid, background, false, looper);
	}
	
	/**
	 * 是否只取基本信息
	 */
	public UserInfoLoader(String userid, boolean background, boolean onlyBase, Looper looper) {
		super(userid, background, looper);
		this.onlyBase = onlyBase;
	}

	/**
	 * A missing or non-object "result" still invokes the callback, with null. The method returns
	 * true whether or not user info was found.
	 */
	@Override
	protected boolean onLoaded(JSONObject json) {
		JSONObject result = null;
		try {
			result = json.getJSONObject("result");
		} catch (Exception e) {
		}
		if(result==null){
			onUserInfoLoaded(null);
		}else{
			onUserInfoLoaded(new UserInfoBean(result));
		}
		return true;
	}
	
	@Override
	public Bundle requestParams() {
		Bundle params = new Bundle();
		params.putString("userid", mUserId);
		return params;
	}
	
	public abstract void onUserInfoLoaded(UserInfoBean info);

	@Override
	public String requestAction() {
		return onlyBase ? "set.do?getBaseUserInfo" : "set.do";
	}
}
