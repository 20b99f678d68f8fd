// Stand-in for the QQ sign-in SDK's Tencent class: signs in a fixed local account (system
// property "sns.openid") without any QQ app or network, keeps the session in memory, and answers
// the two graph calls the app makes against the replacement server's file store.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private static final String TAG = "Tencent";
	private static final String DEFAULT_OPENID = "local-openid-1";
	private static final String DEFAULT_SERVER = "https://sns-app.example/app/";
	private static final long EXPIRES_IN_SECS = 7776000L;
	private static final SecureRandom RANDOM = new SecureRandom();

	private String mOpenId;
	private String mAccessToken;
	private long mExpiresAt;

	private Tencent() {
	}

	/**
	 * In this stub the appId is only logged, and every call returns a fresh instance with no
	 * session.
	 */
	public static Tencent createInstance(String appId, Context context) {
		Log.d(TAG, "createInstance appId=" + appId);
		return new Tencent();
	}

	public synchronized boolean isSessionValid() {
		return mOpenId != null && mAccessToken != null && System.currentTimeMillis() < mExpiresAt;
	}

	/**
	 * Unlike the real SDK, no consent screen opens and activity and scope are ignored; each call
	 * mints a new random token lasting 7776000 s (90 days), and the listener runs later on the
	 * main looper.
	 */
	public int login(Activity activity, String scope, final IUiListener listener) {
		final String openId = System.getProperty("sns.openid", DEFAULT_OPENID);
		final String token = randomHex(16);
		final String pfKey = randomHex(16);
		synchronized (this) {
			mOpenId = openId;
			mAccessToken = token;
			mExpiresAt = System.currentTimeMillis() + EXPIRES_IN_SECS * 1000;
		}
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
			response.put("openid", openId);
			response.put("access_token", token);
			response.put("expires_in", EXPIRES_IN_SECS);
			response.put("pf", "qzone");
			response.put("pfkey", pfKey);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer(listener, response);
		return 0;
	}

	public synchronized void setAccessToken(String token, String expiresInSecs) {
		mAccessToken = token;
		long secs;
		try {
			secs = Long.parseLong(expiresInSecs);
		} catch (NumberFormatException e) {
			secs = 0;
		}
		mExpiresAt = System.currentTimeMillis() + secs * 1000;
	}

	public synchronized void setOpenId(String openId) {
		mOpenId = openId;
	}

	public synchronized String getOpenId() {
		return mOpenId;
	}

	public synchronized void logout(Context context) {
		mOpenId = null;
		mAccessToken = null;
		mExpiresAt = 0;
	}

	/**
	 * httpMethod is ignored here, and no request reaches the real graph API.
	 */
	public void requestAsync(final String graphPath, final Bundle params, final String httpMethod,
			final IRequestListener listener, final Object state) {
		final String openId = getOpenId();
		new Thread(new Runnable() {
			public void run() {
				runRequest(graphPath, params, openId, listener, state);
			}
		}, "tencent-request").start();
	}

	/**
	 * activity and params are ignored, so nothing is shared and the listener always gets ret 0.
	 */
	public void shareToQQ(Activity activity, Bundle params, final IUiListener listener) {
		final JSONObject response = new JSONObject();
		try {
			response.put("ret", 0);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		answer(listener, response);
	}

	/** Answers a UI call on the main looper, as the sign-in screen would after it closes. */
	private static void answer(final IUiListener listener, final JSONObject response) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onComplete(response);
				}
			}
		});
	}

	private void runRequest(String graphPath, Bundle params, String openId, IRequestListener listener,
			Object state) {
		if (listener == null) {
			return;
		}
		try {
			JSONObject response;
			if (openId == null) {
				response = error(-1, "not logged in");
			} else if ("user/get_simple_userinfo".equals(graphPath)) {
				response = new JSONObject();
				response.put("ret", 0);
				response.put("msg", "");
				String tail = openId.length() > 4 ? openId.substring(openId.length() - 4) : openId;
				response.put("nickname", "QQ用户" + tail);
				response.put("gender", (openId.hashCode() & 1) == 0 ? "男" : "女");
				response.put("figureurl_qq_2", serverRoot() + "static/qq_" + pathSegment(openId) + ".png");
			} else if ("photo/upload_pic".equals(graphPath)) {
				byte[] picture = params == null ? null : params.getByteArray("picture");
				if (picture == null) {
					response = error(-1, "no picture");
				} else {
					String url = serverRoot() + "qq/" + pathSegment(openId) + "/" + System.currentTimeMillis()
							+ ".jpg";
					put(url, picture);
					response = new JSONObject();
					response.put("ret", 0);
					response.put("msg", "");
					response.put("large_url", url);
				}
			} else {
				response = error(-1, "unknown graph path: " + graphPath);
			}
			listener.onComplete(response, state);
		} catch (MalformedURLException e) {
			listener.onMalformedURLException(e, state);
		} catch (SocketTimeoutException e) {
			listener.onSocketTimeoutException(e, state);
		} catch (IOException e) {
			listener.onIOException(e, state);
		} catch (JSONException e) {
			listener.onJSONException(e, state);
		} catch (RuntimeException e) {
			listener.onUnknowException(e, state);
		}
	}

	private static JSONObject error(int ret, String msg) throws JSONException {
		JSONObject response = new JSONObject();
		response.put("ret", ret);
		response.put("msg", msg);
		return response;
	}

	private static void put(String url, byte[] data) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("PUT");
			conn.setDoOutput(true);
			conn.setFixedLengthStreamingMode(data.length);
			conn.setRequestProperty("Content-Type", "image/jpeg");
			OutputStream out = conn.getOutputStream();
			try {
				out.write(data);
			} finally {
				out.close();
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("upload failed: HTTP " + code + " for " + url);
			}
		} finally {
			conn.disconnect();
		}
	}

	private static String serverRoot() throws MalformedURLException {
		String base = System.getProperty("sns.server", DEFAULT_SERVER);
		return new URL(new URL(base), "/").toString();
	}

	private static String pathSegment(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	private static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}
}
