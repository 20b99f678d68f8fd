/*
 * A singleton that holds the session credentials, location, push ids and install channel, and
 * merges them into the parameters of every logged-in request. Each request is sent as a
 * form-encoded POST on its own new thread. The result is delivered by filling the caller's Message
 * through AsyncResult.forMessage and sending it. init must run once before getInstance. The update
 * methods should run before requests so that the base parameters are filled in. The fields are
 * shared with no synchronization.
 */
package com.brileno.sns.app.mgr;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.RequestException;
import com.brileno.sns.app.utils.Utils;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Connection manager for oem client.
 */
public class ConnectionManager {
	/**
	 * Set only by init. A second init throws.
	 */
	private static ConnectionManager instance;

	private String token;
	private String pfId;
	private String pfKey;
	private String openId;
	private String pushChannel;
	/**
	 * The coordinates are boxed so that null can mean "unknown"; setBaseParams then omits them.
	 */
	private Double latitude;
	private Double longitude;
	private String pushUserId;
	private String channel;

	private ConnectionManager() {
	}

	/**
	 * Throws on the caller's thread, before any Request thread is started.
	 */
	private void enforceLogin() {
		if (!TencentManager.getInstance().isSessionValid()) {
			throw new RequestException("not login");
		}
	}

	/**
	 * The token, pf and pfkey are read from the values stored under this openid, so they must
	 * already have been saved there.
	 */
	public void updateHeader(Context context, String openid) {
		this.openId = openid;
		this.token = UserInfoSettings.getUserInfo(openid, "access_token");
		this.pfId = UserInfoSettings.getUserInfo(openid, "pf");
		this.pfKey = UserInfoSettings.getUserInfo(openid, "pfkey");
		this.channel = Utils.getMetaValue(context, "InstallChannel");
	}

	/**
	 * Each coordinate is parsed separately. A missing or non-numeric setting throws inside its own
	 * try, which leaves the previous value in place.
	 */
	public void updateLocation() {
		try {
			latitude = Double.parseDouble(SystemSettings.getSetting("latitude"));
		} catch (Exception e) {

		}
		try {
			longitude = Double.parseDouble(SystemSettings.getSetting("longitude"));
		} catch (Exception e) {

		}
	}

	public void updatePushParam(String channelId, String userId) {
		this.pushChannel = channelId;
		this.pushUserId = userId;
	}

	/**
	 * Writes into the caller's Bundle, overwriting any keys with the same names. The four
	 * credential keys are always put, even when their value is null. The optional keys are put
	 * only when their value is non-null.
	 */
	private void setBaseParams(Bundle params) {
		params.putString("openid", openId);
		params.putString("access_token", token);
		params.putString("pf", pfId);
		params.putString("pfkey", pfKey);
		if (latitude != null) {
			params.putString("latitude", String.valueOf(latitude));
		}
		if (longitude != null) {
			params.putString("longitude", String.valueOf(longitude));
		}
		if (pushChannel != null) {
			params.putString("channelid", pushChannel);
		}
		if (pushUserId != null) {
			params.putString("bduserid", pushUserId);
		}
		if (channel != null) {
			params.putString("channel", channel);
		}
	}

	/**
	 * Initialize the singleton instance.
	 */
	public static void init() {
		synchronized (ConnectionManager.class) {
			if (instance != null) {
				throw new IllegalArgumentException("OemConnectionManager has been initialized already");
			}
			instance = new ConnectionManager();
		}
	}

	/**
	 * Return the singleton instance.
	 */
	public static ConnectionManager getInstance() {
		// The check runs under the class lock, but the field is read after the lock is released.
		synchronized (ConnectionManager.class) {
			if (instance == null) {
				throw new IllegalArgumentException("OemConnectionManager is not initialized");
			}
		}
		return instance;
	}

	/**
	 * Asynchronous request whose result is sent to msg when completed.
	 * 
	 * @param action
	 * @param params
	 * @param msg
	 */
	public void requestAsync(String action, Bundle params, Message msg) {
		enforceLogin();
		setBaseParams(params);
		// The base URL comes from the "sns.server" system property or the default, and the action
		// is appended as is. For example, "order.do?huafubaoView" becomes the default base
		// followed by that text. params must be non-null because setBaseParams writes into it.
		new Request(System.getProperty("sns.server", "https://sns-app.example/app/") + action, params, msg).start();
	}

	/**
	 * Asynchronous request that can be executed without login.
	 * 
	 * @param action
	 * @param msg
	 */
	public void requestWithoutLogin(String action, Message msg) {
		// There is no login check and there are no base parameters, so the POST is sent with no
		// body.
		new Request(System.getProperty("sns.server", "https://sns-app.example/app/") + action, null, msg).start();
	}

	/**
	 * A fresh thread is created for each call; no pool is used.
	 */
	private static class Request extends Thread {
		private String mUrl;
		private Message callback;
		private Bundle mParams;

		private Request(String url, Bundle aParams, Message msg) {
			mUrl = url;
			callback = msg;
			mParams = aParams;
		}

		@Override
		public void run() {
			ConnectionManager.request(mUrl, mParams, callback);
		}
	}

	// actually do the network action
	private static void request(String url, Bundle params, Message callback) {
		// On any failure json stays null and netEx holds the cause. Both values go to the callback
		// together.
		Throwable netEx = null;
		JSONObject json = null;
		HttpClient httpClient = null;
		try {
			httpClient = new DefaultHttpClient();
			URI uri = new URI(url);
			HttpPost postMethod = new HttpPost(uri);

			// 通过POST方法提交参数
			if (params != null) {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				for (String key : params.keySet()) {
					NameValuePair pair = new BasicNameValuePair(key, params.getString(key));
					pairs.add(pair);
				}
				// Values are form-encoded as UTF-8, matching how the response is decoded below.
				HttpEntity entity = new UrlEncodedFormEntity(pairs, "UTF-8");
				postMethod.setEntity(entity);
			}

			String content = null;
			// only parameter names are logged, the values include the access token
			Utils.logd("> "+url+"["+(params == null ? null : params.keySet())+"]");
			HttpResponse httpResponse = httpClient.execute(postMethod);
			HttpEntity entity = httpResponse.getEntity();

			byte[] contentData = Utils.read(entity.getContent());
			if (contentData != null) {
				// If read returns null, content stays null, and the JSON parse below is what
				// fails.
				content = new String(contentData, "UTF-8");
			}
			Utils.logd("< "+url+"["+content+"]");
			// A body that is not a JSON object throws here and is reported through netEx.
			json = new JSONObject(content);

		} catch (Exception e) {
			netEx = e;
		} catch (OutOfMemoryError e) {
			netEx = e;
		} finally {
			if (httpClient != null) {
				// Shutting down in finally releases the connection on success and on failure
				// alike.
				httpClient.getConnectionManager().shutdown();
			}
		}
		// A Message with no target handler cannot be sent, so in that case the result is dropped.
		if (callback != null && callback.getTarget() != null) {
			AsyncResult.forMessage(callback, json, netEx);
			callback.sendToTarget();
		}
	}
}
