/*
 * Syncs messages in one request. It sends the stored sync time, flattens each results element's
 * contentlist into one MessageBean list, and reports it or null. It then stores the reply's sync
 * time for the next sync. onLoaded returns true on every path, so Loader never sends a follow-up
 * request.
 */
package com.brileno.sns.app.http;

import android.os.Bundle;
import android.os.Looper;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.bean.MessageBean;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class MessagesLoader extends Loader {

	public MessagesLoader(String userId, boolean runInBackground) {
		super(userId, runInBackground);
	}

	public MessagesLoader(String userId, boolean runInBackground, Looper looper) {
		super(userId, runInBackground, looper);
	}

	@Override
	protected boolean onLoaded(JSONObject json) {
		JSONArray ja = null;
		try {
			ja = json.getJSONArray(ResultCode.RESULT_LIST);
		} catch (Exception e) {
		}

		// With no results array (including a null json, whose NullPointerException is caught), the
		// callback gets null, but a sync time in the reply is still stored below.
		if (ja != null) {
			
			List<MessageBean> messages = new ArrayList<MessageBean>();
			for (int i = 0; i < ja.length(); i++) {
				JSONArray cs = null;
				try {
					// An element without a contentlist array adds nothing. For example, results
					// [{contentlist:[a,b]},{contentlist:[c]}] gives [a,b,c] in that order.
					cs = ja.getJSONObject(i).getJSONArray(ResultCode.PARAM_CONVERSATION_LIST);
				} catch (JSONException e) {}
				
				if(cs != null) {
					for (int k = 0; k < cs.length(); k++) {
						try {
							// Messages that fail to parse are skipped, not reported.
							MessageBean message = new MessageBean(cs.getJSONObject(k));
							messages.add(message);
						} catch (JSONException e) {}
					}
				}
			}
			
			onMessagesLoaded(messages);
		} else {
			onMessagesLoaded(null);
		}
		
		try {
			// Runs after onMessagesLoaded. If syntime is missing or the store fails, the previous
			// value is kept and the next sync repeats the same window.
			UserInfoSettings.setCurrentUserInfo(ResultCode.PARAM_SYNC_TIME, Long.valueOf(json.getLong(ResultCode.PARAM_SYNC_TIME)));
		} catch (Exception e) {}
		
		return true;
	}

	@Override
	public Bundle requestParams() {
		Bundle params = new Bundle();
		// Read from settings under "syntime" but sent under the request key "synTime"; the two
		// constants differ in case.
		params.putString(RequestAction.PARAM_SYNC_TIME, UserInfoSettings.getCurrentUserInfo(ResultCode.PARAM_SYNC_TIME));
		return params;
	}

	@Override
	public String requestAction() {
		return RequestAction.ACTION_SYNC_MESSAGE;
	}

	/**
	 * @param messages 对话列表，失败则为null
	 */
	public abstract void onMessagesLoaded(List<MessageBean> messages);
}
