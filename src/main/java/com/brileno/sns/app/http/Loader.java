/*
 * Runs a server request and any follow-up requests on this Handler's looper. load() sends the
 * first request with an EVENT_LOAD reply message and schedules a timeout. Each reply goes through
 * the app's response handling into onLoaded; a false return asks for another round, sent only when
 * mUserId is the current openID. Completion, timeout or cancel sets finish, after which messages
 * are ignored and load() throws.
 */
package com.brileno.sns.app.http;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

import org.json.JSONObject;

public abstract class Loader extends Handler {
    private final static int EVENT_LOAD = 1;
    private final static int EVENT_TIME_OUT = 2;
    private final static int EVENT_CANCEL = 3;

    /**
     * 3 * 60 * 1000 = 180000 ms. The clock runs from load() and is not restarted by follow-up
     * pages, so a long multi-page load can time out midway.
     */
    private static final long TIME_OUT = 3 * 60 * 1000;
	
	private final ConnectionManager mConnectionManager = ConnectionManager.getInstance();

	private final boolean mRunInBackground;
	protected final String mUserId;
	/**
	 * Set only in handleMessage, so it is reliable when read on the handler's looper.
	 */
	private boolean finish;
	
	public Loader(String userId, boolean runInBackground) {
		mUserId = userId;
		mRunInBackground = runInBackground;
	}
	
	public Loader(String userId, boolean runInBackground, Looper looper) {
		super(looper);
		mUserId = userId;
		mRunInBackground = runInBackground;
	}

	@Override
	public void handleMessage(Message msg) {
		// A reply or timeout that arrives after finish is dropped. For example, the timeout posted
		// by load() still fires three minutes later and ends here.
		if (finish) {
			return;
		}

		switch (msg.what) {
		case EVENT_LOAD:
			AsyncResult ret = (AsyncResult) msg.obj;
			// Only foreground loaders pass the raw result to checkResponse; background ones skip
			// it.
			if(!mRunInBackground) {
				LianaiApp.getInstance().checkResponse(ret);
			}
			if (!onLoaded(LianaiApp.getInstance().handleResponse(ret))) {
				if (Utils.isEqual(mUserId, TencentManager.getInstance().getOpenID())) {
					// requestParams() is evaluated again here, so state a subclass changed in
					// onLoaded (such as a page counter) goes into the next request.
					mConnectionManager.requestAsync(requestAction(), requestParams(), obtainMessage(EVENT_LOAD));
				} else {
					// For another user's data, loading stops even though onLoaded asked for more.
					finish = true; //查看他人时，不再继续请求
				}
			} else {
				finish = true;
			}
			break;
		case EVENT_TIME_OUT:
			finish = true;
			// Only foreground loaders notify the app. onTimeout is called either way.
			if (!mRunInBackground) {
				LianaiApp.getInstance().notifyTimeout();
			}
			onTimeout();
			break;
		case EVENT_CANCEL:
			finish = true;
			onCancelled();
			break;
		}
	}
	
	/**
	 * 返回false表示需要再次请求（仅当mUserId为当前用户时），返回true表示载入结束
	 */
	protected abstract boolean onLoaded(JSONObject json);
	
	public abstract void onCancelled();

	public abstract void onTimeout();

	public abstract String requestAction();

	public abstract Bundle requestParams();
	
	/**
	 * Throws once finished, so a finished instance cannot be reused. Nothing here stops a second
	 * call before finish, which would send a second request and schedule a second timeout.
	 */
	public void load() {
		enforceNotFinished();
		mConnectionManager.requestAsync(requestAction(), requestParams(), obtainMessage(EVENT_LOAD));
		sendEmptyMessageDelayed(EVENT_TIME_OUT, TIME_OUT);
	}

	/**
	 * The cancel is queued rather than handled immediately. A reply already queued ahead of it is
	 * still passed to onLoaded.
	 */
	public void cancel() {
		sendEmptyMessage(EVENT_CANCEL);
	}
	
	public boolean isFinish() {
		return finish;
	}

	private void enforceNotFinished() {
		if (finish) {
			throw new RuntimeException("the loader was finished");
		}
	}
}
