// Stand-in for the Tencent HttpDNS demo SDK's HttpUrlConnectionTest: GETs a URL with
// HttpURLConnection (Host header set when given) and returns "status\nbody" as text, or the
// error text on failure.
package com.tencent.dns;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUrlConnectionTest {
	private HttpUrlConnectionTest() {
	}

	public static String testUrl(String url, String host) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (host != null) {
				conn.setRequestProperty("Host", host);
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String body = "";
			if (in != null) {
				try {
					body = new String(in.readAllBytes(), "UTF-8");
				} finally {
					in.close();
				}
			}
			return code + "\n" + body;
		} catch (Exception e) {
			return "error: " + e;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
