package com.brileno.sns.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

/** Test-only access to the replacement server's social state. */
public class SocialState {

	/** Sets a profile field of an account as a saved profile holds it ("cert" sets the badge). */
	public static void setProfile(Data d, String userid, String key, Object value) throws JSONException {
		Account a = d.user(userid);
		// The value for "cert" must be a Boolean, or the cast throws.
		if (key.equals("cert")) {
			a.cert = (Boolean) value;
		} else {
			(Arrays.asList(Account.DETAIL_KEYS).contains(key) ? a.detail : a.info).put(key, value);
		}
	}

	public static boolean likes(Data d, String userid, String other) {
		return d.likesOf(userid).contains(other);
	}

	public static boolean blacklisted(Data d, String userid, String other) {
		return d.user(userid).blacklist.contains(other);
	}

	/** The complaints about an account, e.g. "[a:3]". */
	public static String complaints(Data d, String userid) throws JSONException {
		// Entries are "from:type" separated by commas; no complaints gives "[]".
		StringBuilder s = new StringBuilder();
		for (JSONObject c : d.user(userid).complaints) {
			s.append(s.length() == 0 ? "" : ",").append(c.getString("from")).append(':').append(c.getInt("type"));
		}
		return "[" + s + "]";
	}

	/** "visits/unseen" of one account to another. */
	public static String visits(Data d, String visitor, String visited) throws JSONException {
		// For example, two visits with one still new give "2/1"; no visits give "0/0".
		int all = 0, unseen = 0;
		for (JSONObject v : d.visits) {
			if (v.getString("visitor").equals(visitor) && v.getString("visited").equals(visited)) {
				all++;
				unseen += v.getBoolean("isNew") ? 1 : 0;
			}
		}
		return all + "/" + unseen;
	}
}
