/*
 * The in-memory state of the replacement server: its accounts and what they do to each other.
 * Actions run one at a time (AppServer dispatches them under a lock), so no field needs locking.
 * install() registers every action group of the app on a server.
 */
package com.brileno.sns.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Data {
	/** The versionCode of the app's manifest: update.do offers nothing newer unless a test sets one. */
	static final int APP_VERSION = 1;

	final AppServer server;
	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Who likes whom: userid to the userids it likes, in the order liked. */
	final Map<String, Set<String>> likes = new LinkedHashMap<String, Set<String>>();
	/** Profile visits: {visitor, visited, time (s), isNew}. */
	final List<JSONObject> visits = new ArrayList<JSONObject>();
	/** Chat messages: {senderid, receiverid, content, sendtime (s), seq}. */
	final List<JSONObject> messages = new ArrayList<JSONObject>();
	/** Posts of the square: {activityid, owner, content, createtime (s), praises [{userid, seq, time}]}. */
	final List<JSONObject> activities = new ArrayList<JSONObject>();
	/** Comments and replies: {commentid, activityid, owner, content, createtime, receid}. */
	final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** Gifts given: {giftid, from, to, date (s)}. */
	final List<JSONObject> giftsGiven = new ArrayList<JSONObject>();
	/** The gifts that can be given: GiftBeans {giftid, name, url, image, price, value}. */
	final List<JSONObject> giftLib = new ArrayList<JSONObject>();
	/** Orders: {ordernum, owner, ...}, keyed by ordernum. */
	final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	int versionCode = APP_VERSION;
	long nextId = 1;

	Data(AppServer server) throws JSONException {
		this.server = server;
		String[] names = { "玫瑰", "巧克力", "蛋糕", "钻戒", "跑车", "泰迪熊", "香水", "城堡" };
		double[] prices = { 1, 2, 5, 52, 99, 10, 20, 199 };
		for (int i = 0; i < names.length; i++) {
			JSONObject gift = new JSONObject();
			gift.put("giftid", String.valueOf(i + 1));
			gift.put("name", names[i]);
			gift.put("url", server.staticUrl("gift_" + (i + 1)));
			gift.put("image", server.staticUrl("gift_big_" + (i + 1)));
			gift.put("price", prices[i]);
			gift.put("value", (int) (prices[i] * 10));
			giftLib.add(gift);
		}
	}

	/** A fresh state with every action of the app registered on the server. */
	public static Data install(AppServer server) throws JSONException {
		Data d = new Data(server);
		AccountActions.install(server, d);
		SocialActions.install(server, d);
		ActivityActions.install(server, d);
		MessageActions.install(server, d);
		BillingActions.install(server, d);
		ProfileActions.install(server, d);
		return d;
	}

	/** Forgets every account and everything they did. */
	public void clear() {
		accounts.clear();
		likes.clear();
		visits.clear();
		messages.clear();
		activities.clear();
		comments.clear();
		giftsGiven.clear();
		orders.clear();
		versionCode = APP_VERSION;
	}

	/** Offers a newer version of the app and serves its file at update.do's downloadLink (only tests call it). */
	public void offerVersion(int code) {
		versionCode = code;
		server.putFile("files/sns-" + code + ".apk", ("sns " + code).getBytes());
	}

	String newId() {
		return String.valueOf(nextId++);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	/** The local date of a time in seconds. */
	static LocalDate day(long seconds) {
		return Instant.ofEpochSecond(seconds).atZone(ZoneId.systemDefault()).toLocalDate();
	}

	/** The account of the caller, made on its first sign-in. */
	Account signIn(String openid) {
		if (openid == null || openid.isEmpty()) {
			throw new AppServer.Refusal(1, "not login");
		}
		Account a = accounts.get(openid);
		if (a == null) {
			a = new Account(openid);
			accounts.put(openid, a);
		}
		return a;
	}

	/**
	 * The account that sent the request; only an account that has signed in may ask. Keeps the
	 * position that the app sends with its requests once it knows it, and first grants what the
	 * orders paid since the last request bought.
	 */
	Account caller(AppServer.Request r) throws JSONException {
		Account a = r.openid() == null ? null : accounts.get(r.openid());
		if (a == null) {
			throw new AppServer.Refusal(1, "not login");
		}
		BillingActions.settle(this);
		if (r.param("latitude") != null && r.param("longitude") != null) {
			a.latitude = Double.parseDouble(r.param("latitude"));
			a.longitude = Double.parseDouble(r.param("longitude"));
			a.located = true;
		}
		return a;
	}

	/** The account of a userid, or a refusal when there is none. */
	Account user(String userid) {
		Account a = userid == null ? null : accounts.get(userid);
		if (a == null) {
			throw new AppServer.Refusal(2, "no such user");
		}
		return a;
	}

	Set<String> likesOf(String userid) {
		Set<String> set = likes.get(userid);
		if (set == null) {
			set = new LinkedHashSet<String>();
			likes.put(userid, set);
		}
		return set;
	}

	JSONObject gift(String giftid) throws JSONException {
		for (JSONObject gift : giftLib) {
			if (gift.getString("giftid").equals(giftid)) {
				return gift;
			}
		}
		throw new AppServer.Refusal(2, "no such gift");
	}

	/** A gift given, as a GiftRelationBean: the gift's fields, the date and both sides. */
	JSONObject giftRelation(JSONObject given) throws JSONException {
		JSONObject o = new JSONObject(gift(given.getString("giftid")).toString());
		o.put("date", given.getLong("date"));
		o.put("from", given.getString("from"));
		o.put("fromname", user(given.getString("from")).nickname());
		o.put("to", given.getString("to"));
		o.put("toname", user(given.getString("to")).nickname());
		return o;
	}

	/** Gifts given to (or, with sent, by) an account, newest first, as GiftRelationBeans. */
	List<JSONObject> gifts(String userid, boolean sent) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = giftsGiven.size() - 1; i >= 0; i--) {
			JSONObject given = giftsGiven.get(i);
			if (userid.equals(given.getString(sent ? "from" : "to"))) {
				list.add(giftRelation(given));
			}
		}
		return list;
	}

	/** An activity as an ActivityBean: its owner's UserBean fields, then its own. */
	JSONObject activityBean(JSONObject act) throws JSONException {
		JSONObject o = user(act.getString("owner")).userBean();
		o.put("activityid", act.getString("activityid"));
		o.put("content", act.getString("content"));
		o.put("createtime", act.getLong("createtime"));
		o.put("top_count", act.getJSONArray("praises").length());
		int reviews = 0;
		for (JSONObject c : comments) {
			if (c.getString("activityid").equals(act.getString("activityid"))) {
				reviews++;
			}
		}
		o.put("review_count", reviews);
		return o;
	}

	/** The newest activity of an account, or null. */
	JSONObject latestActivity(String userid) throws JSONException {
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (userid.equals(activities.get(i).getString("owner"))) {
				return activities.get(i);
			}
		}
		return null;
	}

	/** Makes an account a VIP, with every service (only tests call it). */
	public void makeVip(String userid) {
		user(userid).vip = true;
	}

	/** How many accounts have visited the profile of an account. */
	int visitorsOf(String userid) throws JSONException {
		Set<String> visitors = new LinkedHashSet<String>();
		for (JSONObject v : visits) {
			if (v.getString("visited").equals(userid)) {
				visitors.add(v.getString("visitor"));
			}
		}
		return visitors.size();
	}
}
