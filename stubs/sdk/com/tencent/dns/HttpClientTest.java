// Stand-in for the Tencent HttpDNS demo SDK's HttpClientTest: GETs a URL with Apache HttpClient
// (Host header set when given) and returns "status\nbody" as text, or the error text on failure.
package com.tencent.dns;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class HttpClientTest {
	private HttpClientTest() {
	}

	@SuppressWarnings("deprecation")
	public static String testUrl(String url, String host) {
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			client.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			client.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 10000);
			HttpGet get = new HttpGet(url);
			if (host != null) {
				get.setHeader("Host", host);
			}
			HttpResponse response = client.execute(get);
			HttpEntity entity = response.getEntity();
			String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
			return response.getStatusLine().getStatusCode() + "\n" + body;
		} catch (Exception e) {
			return "error: " + e;
		} finally {
			client.getConnectionManager().shutdown();
		}
	}
}
