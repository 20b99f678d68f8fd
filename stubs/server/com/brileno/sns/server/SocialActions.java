/*
 * The replacement server's actions of who likes whom, visits, recommend, search, blacklist and complaints, adverts.
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class SocialActions {
	/** Rows per page of the paged lists. */
	static final int PAGE = 10;
	/** Cards per recommend.do answer. */
	static final int RECOMMEND = 10;
	/** Likes an account may hold: more with the service "more friends" (0x8). */
	static final int FRIENDS_NORMAL = 100, FRIENDS_VIP = 200;

	static void install(AppServer s, final Data d) {
		s.on("recommend.do", r -> {
			Account me = d.caller(r);
			if (!Data.today().equals(me.recommendedDay)) {
				me.recommended.clear();
				me.recommendedDay = Data.today();
			}
			// each account is dealt once a day, so that the app's preloading never queues a card twice
			List<Account> cards = new ArrayList<Account>();
			for (Account a : others(d, me, d.accounts.size())) {
				if (!d.likesOf(me.userid()).contains(a.userid()) && !me.recommended.contains(a.userid())) {
					cards.add(a);
				}
			}
			// those with the service "frequently recommended" (0x40) come first
			cards.sort(Comparator.comparing((Account a) -> (a.serviceflag() & 0x40) == 0));
			List<JSONObject> results = new ArrayList<JSONObject>();
			for (Account a : cards.subList(0, Math.min(RECOMMEND, cards.size()))) {
				me.recommended.add(a.userid());
				results.add(a.userBean());
			}
			JSONObject o = new JSONObject();
			o.put("results", new JSONArray(results));
			return o;
		});
		s.on("search.do", r -> {
			Account me = d.caller(r);
			int snapshot = snapshot(r, d.accounts.size());
			boolean advanced = (me.serviceflag() & 0x4) != 0;
			List<Account> found = new ArrayList<Account>();
			for (Account a : others(d, me, snapshot)) {
				if (matches(r, a, advanced)) {
					found.add(a);
				}
			}
			// those with the service "top in search" (0x2) come first
			found.sort(Comparator.comparing((Account a) -> (a.serviceflag() & 0x2) == 0));
			List<JSONObject> beans = new ArrayList<JSONObject>();
			for (Account a : found) {
				beans.add(a.userBean());
			}
			return paged(r, beans, snapshot);
		});

		s.on("attention.do?add", r -> {
			Account me = d.caller(r);
			Account a = d.user(r.param("attentionId"));
			Set<String> mine = d.likesOf(me.userid());
			if (a == me) {
				throw new AppServer.Refusal(3, "不能关注自己");
			}
			if (!mine.contains(a.userid())
					&& mine.size() >= ((me.serviceflag() & 0x8) != 0 ? FRIENDS_VIP : FRIENDS_NORMAL)) {
				throw new AppServer.Refusal(4, "关注人数已达上限");
			}
			mine.add(a.userid());
			return null;
		});
		s.on("attention.do?del", r -> {
			Account me = d.caller(r);
			d.likesOf(me.userid()).remove(r.param("attentionId"));
			return null;
		});
		s.on("attention.do", r -> friends(d, r, 0));
		s.on("attention.do?attentioni", r -> friends(d, r, 1));
		s.on("attention.do?bothAttention", r -> friends(d, r, 2));

		s.on("look.do", r -> visitors(d, r, true));
		s.on("look.do?ilook", r -> visitors(d, r, false));
		s.on("look.do?lookiCount", r -> visitCount(d, d.caller(r), true));
		s.on("look.do?ilookCount", r -> visitCount(d, d.caller(r), false));

		s.on("set.do?addBlack", r -> {
			Account me = d.caller(r);
			for (String id : String.valueOf(r.param("blackids")).split(",")) {
				Account a = d.user(id.trim());
				if (a != me) {
					me.blacklist.add(a.userid());
				}
			}
			return null;
		});
		s.on("complaint.do", r -> {
			Account me = d.caller(r);
			Account a = d.user(r.param("cuid"));
			int type = Integer.parseInt(String.valueOf(r.param("type")));
			if (type < 1 || type > 6) {
				throw new AppServer.Refusal(3, "投诉类型不对");
			}
			JSONObject complaint = new JSONObject();
			complaint.put("from", me.userid());
			complaint.put("type", type);
			complaint.put("time", Data.now());
			a.complaints.add(complaint);
			return null;
		});

		// the adverts (1: conversations, 2: search) are a plain stand-in: one placeholder picture
		s.on("advert.do?adverttype=1", r -> advert(d, r));
		s.on("advert.do?adverttype=2", r -> advert(d, r));
	}

	/** Registered accounts but the caller, among the first count made, that neither side blacklisted. */
	static List<Account> others(Data d, Account me, int count) {
		List<Account> list = new ArrayList<Account>();
		for (Account a : new ArrayList<Account>(d.accounts.values()).subList(0, count)) {
			if (a != me && a.registered && !me.blacklist.contains(a.userid())
					&& !a.blacklist.contains(me.userid())) {
				list.add(a);
			}
		}
		return list;
	}

	/** Whether an account passes the search filters (searchBean.*) of a request. */
	static boolean matches(AppServer.Request r, Account a, boolean advanced) {
		if (!inRange(a.age(), r.param("searchBean.age_start"), r.param("searchBean.age_end"))
				|| !inRange(a.info.optInt("height", 0), r.param("searchBean.height_start"),
						r.param("searchBean.height_end"))
				|| !same(a.info, "education", r) || !same(a.info, "province", r) || !same(a.info, "city", r)) {
			return false;
		}
		// the advanced filters count only for the service "advanced search" (0x4)
		return !advanced || same(a.detail, "zodiac", r) && same(a.info, "income_month", r)
				&& same(a.info, "nprovince", r) && same(a.info, "ncity", r);
	}

	private static boolean inRange(int value, String from, String to) {
		return (from == null || value >= Integer.parseInt(from)) && (to == null || value <= Integer.parseInt(to));
	}

	private static boolean same(JSONObject fields, String key, AppServer.Request r) {
		String wanted = r.param("searchBean." + key);
		return wanted == null || wanted.isEmpty() || wanted.equals(fields.optString(key, null));
	}

	/**
	 * The first page fixes minId (how many accounts or visits there were); later pages send it back
	 * and see only those, so that what came later does not shift the pages.
	 */
	private static int snapshot(AppServer.Request r, int size) {
		String minId = r.param("minId");
		return minId != null && minId.matches("\\d{1,9}") ? Math.min(size, Integer.parseInt(minId)) : size;
	}

	private static JSONObject paged(AppServer.Request r, List<JSONObject> rows, int snapshot) throws JSONException {
		JSONObject page = AppServer.page(r, rows, PAGE);
		page.put("minId", String.valueOf(snapshot));
		return page;
	}

	/** 0: whom the user likes, 1: who likes the user, 2: both; newest first, an empty page past the end. */
	private static JSONObject friends(Data d, AppServer.Request r, int type) throws JSONException {
		Account me = d.caller(r);
		String userid = r.param("userid") == null ? me.userid() : d.user(r.param("userid")).userid();
		Set<String> liked = d.likesOf(userid);
		List<String> ids = new ArrayList<String>();
		if (type == 0) {
			ids.addAll(liked);
		} else {
			for (Map.Entry<String, Set<String>> e : d.likes.entrySet()) {
				if (e.getValue().contains(userid) && (type == 1 || liked.contains(e.getKey()))) {
					ids.add(e.getKey());
				}
			}
		}
		Collections.reverse(ids);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (String id : ids) {
			rows.add(d.user(id).userBean());
		}
		return AppServer.page(r, rows, PAGE);
	}

	/**
	 * The visitors of the caller (or whom the caller visited), one row per account at its latest
	 * visit, newest first, with visittime and newvisit. Visitors shown to the visited are then seen.
	 */
	private static JSONObject visitors(Data d, AppServer.Request r, boolean visitedMe) throws JSONException {
		Account me = d.caller(r);
		int snapshot = snapshot(r, d.visits.size());
		Map<String, JSONObject> rows = visitRows(d, me, visitedMe, snapshot);
		JSONObject page = paged(r, new ArrayList<JSONObject>(rows.values()), snapshot);
		if (visitedMe) {
			for (int i = 0; i < page.getJSONArray("results").length(); i++) {
				String visitor = page.getJSONArray("results").getJSONObject(i).getString("userid");
				for (JSONObject v : d.visits) {
					if (v.getString("visitor").equals(visitor) && v.getString("visited").equals(me.userid())) {
						v.put("isNew", false);
					}
				}
			}
		}
		return page;
	}

	/** The other side of each visit to (or by) an account, at its latest visit, newest first. */
	private static Map<String, JSONObject> visitRows(Data d, Account me, boolean visitedMe, int count)
			throws JSONException {
		Map<String, JSONObject> rows = new LinkedHashMap<String, JSONObject>();
		for (int i = count - 1; i >= 0; i--) {
			JSONObject v = d.visits.get(i);
			if (!v.getString(visitedMe ? "visited" : "visitor").equals(me.userid())) {
				continue;
			}
			String other = v.getString(visitedMe ? "visitor" : "visited");
			JSONObject row = rows.get(other);
			if (row == null) {
				row = d.user(other).userBean();
				row.put("visittime", v.getLong("time"));
				row.put("newvisit", false);
				rows.put(other, row);
			}
			if (v.getBoolean("isNew")) {
				row.put("newvisit", true);
			}
		}
		return rows;
	}

	/** {todaylookcnt, lookcnt, newcnt}: accounts that visited (or were visited) today, ever, unseen. */
	private static JSONObject visitCount(Data d, Account me, boolean visitedMe) throws JSONException {
		int today = 0, unseen = 0;
		Map<String, JSONObject> rows = visitRows(d, me, visitedMe, d.visits.size());
		for (JSONObject row : rows.values()) {
			today += Data.day(row.getLong("visittime")).equals(LocalDate.now()) ? 1 : 0;
			unseen += row.getBoolean("newvisit") ? 1 : 0;
		}
		JSONObject count = new JSONObject();
		count.put("todaylookcnt", today);
		count.put("lookcnt", rows.size());
		count.put("newcnt", unseen);
		return AccountActions.result(count);
	}

	private static JSONObject advert(Data d, AppServer.Request r) throws JSONException {
		d.caller(r);
		JSONObject advert = new JSONObject();
		advert.put("advertpic", d.server.staticUrl("advert"));
		return AccountActions.result(advert);
	}
}
