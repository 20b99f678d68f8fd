package com.example.util;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

public class Common {

	/**
	 * The host of an http(s) url, e.g. "http://a.b/c" gives "a.b".
	 */
	public static String getHostName(String url) {
		// Null when the url has no host part.
		return Uri.parse(url).getHost();
	}

	public static Spanned getSpanned(String html) {
		// Null html gives an empty Spanned.
		return Html.fromHtml(html == null ? "" : html);
	}

	/**
	 * The name of the SIM's operator.
	 */
	public static String getSPName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Null when the context gives no telephony service.
		return tm == null ? null : tm.getSimOperatorName();
	}

	/**
	 * The first address of this device that is not a loopback one, or null.
	 */
	public static String getLocalIPAddress() {
		// Any failure while listing interfaces ends in null.
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				Enumeration<InetAddress> addrs = nis.nextElement().getInetAddresses();
				while (addrs.hasMoreElements()) {
					InetAddress addr = addrs.nextElement();
					// The first address that is not loopback wins, in the order the interfaces are
					// listed; it may be IPv6.
					if (!addr.isLoopbackAddress()) {
						return addr.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}
}
