package com.brileno.sns.app.http;

import android.os.Message;

/**
 * The reply of an asynchronous call: the caller's own object (the message's former obj), the
 * result and the exception, put into the message's obj.
 */
public class AsyncResult {
	public final Object userObj;
	public final Throwable exception;
	public final Object result;

	private AsyncResult(Object userObj, Object result, Throwable exception) {
		this.userObj = userObj;
		this.result = result;
		this.exception = exception;
	}

	/**
	 * Wraps the message's obj as userObj and puts the new AsyncResult in its place.
	 */
	public static AsyncResult forMessage(Message m, Object r, Throwable ex) {
		AsyncResult ret = new AsyncResult(m.obj, r, ex);
		// The message's own obj is replaced. The caller's object stays reachable only as userObj.
		m.obj = ret;
		return ret;
	}

	public static AsyncResult forMessage(Message m) {
		// No result and no exception: receivers read only userObj.
		return forMessage(m, null, null);
	}
}
