// Stand-in for the Tencent COS object storage SDK's COSImpl: keeps files on a plain HTTP file
// store (system property "sns.cos", default http://cos.myqcloud.com) at
// <base>/<appId>/<bucketId>/<path>/<file>. Buckets and directories need no creation there, so
// those calls just succeed; keys are ignored.
package com.tencent.cos;

import android.content.Context;

import com.tencent.cos.bean.HttpHeader;
import com.tencent.cos.bean.Message;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class COSImpl implements COS {
	private static final String DEFAULT_BASE = "http://cos.myqcloud.com";

	private final int mAppId;
	private final int mTimeout;

	/**
	 * accessKey, secretId and context are never read, so no request is signed, unlike the Tencent
	 * COS SDK, which signs its requests with these keys.
	 */
	public COSImpl(int appId, String accessKey, String secretId, HttpHeader httpHeader, Context context) {
		mAppId = appId;
		mTimeout = httpHeader != null && httpHeader.getTimeOut() > 0 ? httpHeader.getTimeOut() : 20000;
	}

	public boolean COSCreateBucket(Map<String, String> params, Message msg, Context context) {
		return succeed(msg);
	}

	public boolean COSMkDir(Map<String, String> params, Message msg, Context context) {
		return succeed(msg);
	}

	public boolean COSUploadFileByContent(Map<String, String> params, byte[] content, Message msg, Context context)
			throws IOException {
		String url = objectUrl(params.get("bucketId"), params.get("path"), params.get("cosFile"));
		try {
			return send("PUT", url, content == null ? new byte[0] : content, msg);
		} catch (IOException e) {
			fail(msg, -1, e.toString());
			throw e;
		}
	}

	public boolean COSDeleteFile(Map<String, String> params, Message msg, Context context) {
		String url = objectUrl(params.get("bucketId"), params.get("path"), params.get("deleteObj"));
		try {
			return send("DELETE", url, null, msg);
		} catch (IOException e) {
			return fail(msg, -1, e.toString());
		}
	}

	private String objectUrl(String bucketId, String path, String file) {
		String base = System.getProperty("sns.cos", DEFAULT_BASE);
		return base + "/" + mAppId + "/" + bucketId + "/" + path + "/" + file;
	}

	private boolean send(String method, String url, byte[] body, Message msg) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(mTimeout);
			conn.setReadTimeout(mTimeout);
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(body.length);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(body);
				} finally {
					out.close();
				}
			}
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				return fail(msg, code, method + " " + url + " failed: HTTP " + code);
			}
			return succeed(msg);
		} finally {
			conn.disconnect();
		}
	}

	private static boolean succeed(Message msg) {
		if (msg != null) {
			msg.setCode(0);
			msg.setMessage("success");
		}
		return true;
	}

	private static boolean fail(Message msg, int code, String text) {
		if (msg != null) {
			msg.setCode(code);
			msg.setMessage(text);
		}
		return false;
	}
}
