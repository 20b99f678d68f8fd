/*
 * Turns the SDK's request callbacks into a single onResult(response, exception, state) call. A
 * completed reply whose "ret" is 0 is passed through whole. A nonzero "ret" becomes a
 * RequestException carrying the reply's "msg" and that code. Each failure callback forwards its
 * exception with a null response and the caller's state.
 */
package com.brileno.sns.app.http;

import com.tencent.open.HttpStatusException;
import com.tencent.open.NetworkUnavailableException;
import com.tencent.tauth.IRequestListener;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseRequestListener implements IRequestListener {
	/**
	 * ret为0时返回json，否则返回RequestException；json解析失败时返回JSONException
	 */
	@Override
	public void onComplete(JSONObject response, Object state) {
		try {
			// A reply with no "ret" key, or a non-numeric one, throws JSONException here, so the
			// subclass gets that exception instead of a response.
			if (response.getInt("ret") == 0) {
				onResult(response, null, state);
			} else {
				// For example, {"ret":5,"msg":"busy"} yields a RequestException whose getMessage()
				// is "error code: 5, busy". A missing "msg" ends in the JSONException branch
				// instead.
				onResult(null, new RequestException(response.getString("msg"), response.getInt("ret")), state);
			}
		} catch (JSONException e) {
			onResult(null, e, state);
		}
	}

	@Override
	public void onConnectTimeoutException(ConnectTimeoutException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onHttpStatusException(HttpStatusException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onIOException(IOException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onJSONException(JSONException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onMalformedURLException(MalformedURLException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onNetworkUnavailableException(NetworkUnavailableException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onSocketTimeoutException(SocketTimeoutException e, Object state) {
		onResult(null, e, state);
	}

	@Override
	public void onUnknowException(Exception e, Object state) {
		onResult(null, e, state);
	}
	
	/**
	 * Exactly one of response and e is non-null on every path above. The cookie is the state
	 * object the SDK hands back with each callback.
	 */
	public abstract void onResult(Object response, Exception e, Object cookie);
}
