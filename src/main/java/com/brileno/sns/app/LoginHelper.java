/*
 * Runs a two-stage login and reports one LoginInfo to the caller's Message. login() starts the
 * TencentManager login with a message back to this handler. When that login returns with a valid
 * session, a "login.do" request is sent, and the stored "needreg" flag decides whether its reply
 * is awaited. If it is awaited, the reply is parsed, "needreg" is rewritten and the status is
 * forwarded; otherwise success is reported at once. Every path ends in one sendToTarget on
 * mCallback.
 */
package com.brileno.sns.app;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.json.JSONObject;

import com.brileno.sns.app.data.LoginInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.LoginBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

public class LoginHelper extends Handler {

	private static final int EVENT_LOGIN_RESULT = 1;
	private static final int EVENT_LOGIN_CHECK = 2;

	private Activity mTarget;
	/**
	 * Message supplied by the caller; each path fills its obj through AsyncResult.forMessage and
	 * then sends it.
	 */
	private Message mCallback;

	public LoginHelper(Activity target, Message callback) {
		mTarget = target;
		mCallback = callback;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EVENT_LOGIN_RESULT:
			onLoginFromTencentDone((AsyncResult) msg.obj);
			break;

		case EVENT_LOGIN_CHECK:
			onCheckRegStateDone((AsyncResult) msg.obj);
			break;
		}
	}

	public void login() {
		TencentManager.getInstance().Login(mTarget,
				this.obtainMessage(LoginHelper.EVENT_LOGIN_RESULT));
	}

	private void onCheckRegStateDone(AsyncResult event) {
		if (LianaiApp.getInstance().checkResponse(event)) {
			try {
				JSONObject obj = LianaiApp.getInstance().handleResponse(event);
				LoginInfo status = new LoginInfo(new LoginBean(
						obj.getJSONObject("result")));
				// Stores true unless the server status equals STATE_LOGIN_SUCCESS, so later logins
				// stop waiting for this check only after a successful one.
				UserInfoSettings.setCurrentUserInfo(
						"needreg",
						status.getStatus() != LoginInfo.STATE_LOGIN_SUCCESS);
				AsyncResult.forMessage(mCallback, status, event.exception);
			} catch (Exception e) {
				Utils.logw("failed to get reg state, exception=" + e);
				// A JSON failure, such as a missing "result" object, is reported as a failed login
				// carrying the thrown exception.
				AsyncResult.forMessage(mCallback, new LoginInfo(false), e);
			}
		} else {
			Utils.logw("failed to check reg state, exception="
					+ event.exception);

			AsyncResult.forMessage(mCallback, new LoginInfo(false),
					event.exception);
		}

		mCallback.sendToTarget();
	}

	private void onLoginFromTencentDone(AsyncResult event) {
		if (LianaiApp.getInstance().checkResponse(event)) {
			if (TencentManager.getInstance().isSessionValid()) {
				Message callback = null;
				// Defaults to true, so a user with no stored flag always waits for the check
				// reply.
				boolean needreg = UserInfoSettings.getBooleanInfoForCurrentUser(
						"needreg", true);

				if (needreg) {
					callback = this.obtainMessage(EVENT_LOGIN_CHECK);
				}
				// With a null callback the request is still sent, but its reply is not delivered
				// to this handler.
				ConnectionManager.getInstance().requestAsync("login.do",
						new Bundle(), callback);
				if (callback == null) {
					AsyncResult.forMessage(mCallback, new LoginInfo(true),
							event.exception);
					mCallback.sendToTarget();
				}
			} else {
				Utils.logw("failed to login, session is invalid");

				AsyncResult.forMessage(mCallback, new LoginInfo(false), null);
				mCallback.sendToTarget();

				Utils.toast(mTarget, R.string.toast_login_fail, Toast.LENGTH_SHORT);
			}

		} else {
			Utils.logw("failed to login, exception=" + event.exception);
			AsyncResult.forMessage(mCallback, new LoginInfo(false),
					event.exception);
			mCallback.sendToTarget();
		}

	}

}
