// Stand-in for the UMPay Huafubao (phone-bill payment) SDK's Huafubao class. It never takes
// money: it only asks the replacement server (system property "sns.server") whether the order
// has been marked paid, GET <root>pay/status?order=<orderId>, and reports "0" only when the body
// is exactly "paid".
package com.umpay.huafubao;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

public class Huafubao {
	private static final String DEFAULT_SERVER = "https://sns-app.example/app/";

	private final HuafubaoListener mListener;

	public Huafubao(Activity activity, HuafubaoListener listener) {
		mListener = listener;
	}

	/**
	 * No payment screen opens and only orderId is read from the request; true is returned before
	 * the status check finishes.
	 */
	public boolean setRequest(HashMap<String, String> request) {
		final String orderId = request == null ? null : request.get("orderId");
		new Thread(new Runnable() {
			public void run() {
				String code;
				String msg;
				try {
					if ("paid".equals(fetchStatus(orderId))) {
						code = "0";
						msg = "支付成功";
					} else {
						code = "1";
						msg = "未支付";
					}
				} catch (Exception e) {
					code = "1";
					msg = e.getMessage() != null ? e.getMessage() : e.toString();
				}
				answer(code, msg);
			}
		}, "huafubao").start();
		return true;
	}

	private void answer(final String code, final String msg) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mListener != null) {
					mListener.onResult(code, msg);
				}
			}
		});
	}

	private static String fetchStatus(String orderId) throws Exception {
		String base = System.getProperty("sns.server", DEFAULT_SERVER);
		URL url = new URL(new URL(new URL(base), "/"), "pay/status?order="
				+ URLEncoder.encode(orderId == null ? "" : orderId, "UTF-8"));
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		try {
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int status = conn.getResponseCode();
			if (status < 200 || status >= 300) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return new String(in.readAllBytes(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}
}
