// Stand-in for the Tencent HttpDNS demo SDK's Tencent class: resolves a host name with the
// system resolver instead of the 114DNS service.
package com.tencent.dns;

import android.content.Context;
import android.util.Log;

import java.net.InetAddress;

public class Tencent {
	private Tencent() {
	}

	public static InetAddress[] getHostByNameFrom114DNS(Context context, String host) {
		try {
			return InetAddress.getAllByName(host);
		} catch (Exception e) {
			Log.w("HttpDNS", "cannot resolve " + host + ": " + e);
			return null;
		}
	}
}
