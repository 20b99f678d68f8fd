/*
 * The replacement server's actions of the activity square: posts, comments, praise.
 *
 * Ids come from Data.newId(), so a larger id is a newer post, comment or praise. Lists are
 * newest first and paged by PAGE_SIZE; page 1 answers "minId", the largest id it counted, and a
 * later page that sends it back leaves out what came after, so pages do not shift.
 * A praise is kept on its activity, in "praises" [{userid, seq, time}].
 * getCommentINew's "syntime" is the seq (id) of the event it answered.
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

class ActivityActions {
	static final int PAGE_SIZE = 10;

	static void install(AppServer s, final Data d) {
		s.on("activity.do?type=1", r -> {
			d.caller(r);
			return paged(r, beans(d, newestFirst(d.activities)), "activityid");
		});
		s.on("activity.do?type=10", r -> {
			Account me = d.caller(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject act : newestFirst(d.activities)) {
				if (same(me, d.user(act.getString("owner")), "province")) {
					list.add(act);
				}
			}
			return paged(r, beans(d, list), "activityid");
		});
		s.on("activity.do?type=11", r -> {
			Account me = d.caller(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject act : newestFirst(d.activities)) {
				Account owner = d.user(act.getString("owner"));
				if (same(me, owner, "province") && same(me, owner, "city")) {
					list.add(act);
				}
			}
			return paged(r, beans(d, list), "activityid");
		});
		s.on("activity.do?getDayStar", r -> {
			d.caller(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject act : newestFirst(d.activities)) {
				if (Data.day(act.getLong("createtime")).equals(LocalDate.now())) {
					list.add(act);
				}
			}
			// the most praised first; a stable sort keeps the newer first among equals
			list.sort(Comparator.comparingInt(act -> -act.optJSONArray("praises").length()));
			return paged(r, beans(d, list), "activityid");
		});
		s.on("activity.do?userActivityJson", r -> {
			Account me = d.caller(r);
			String userid = r.param("userid") == null ? me.userid() : d.user(r.param("userid")).userid();
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject act : newestFirst(d.activities)) {
				if (act.getString("owner").equals(userid)) {
					list.add(act);
				}
			}
			return paged(r, beans(d, list), "activityid");
		});
		s.on("activity.do?getActivityByid", r -> {
			d.caller(r);
			return AccountActions.result(d.activityBean(activity(d, r.param("activityid"))));
		});
		s.on("activity.do?addActivity", r -> {
			Account me = d.caller(r);
			JSONObject act = new JSONObject();
			act.put("activityid", d.newId());
			act.put("owner", me.userid());
			act.put("content", content(r));
			act.put("createtime", Data.now());
			act.put("praises", new JSONArray());
			d.activities.add(act);
			return null;
		});
		s.on("activity.do?delActivity", r -> {
			Account me = d.caller(r);
			JSONObject act = activity(d, r.param("activityid"));
			if (!act.getString("owner").equals(me.userid())) {
				throw new AppServer.Refusal(4, "只能删除自己的动态");
			}
			d.activities.remove(act);
			d.comments.removeIf(c -> act.optString("activityid").equals(c.optString("activityid")));
			return null;
		});
		s.on("activity.do?topActivity", r -> {
			Account me = d.caller(r);
			JSONObject act = activity(d, r.param("activityid"));
			JSONArray praises = act.getJSONArray("praises");
			for (int i = 0; i < praises.length(); i++) {
				if (praises.getJSONObject(i).getString("userid").equals(me.userid())) {
					throw new AppServer.Refusal(5, "你已经顶过了");
				}
			}
			JSONObject praise = new JSONObject();
			praise.put("userid", me.userid());
			praise.put("seq", Long.parseLong(d.newId()));
			praise.put("time", Data.now());
			praises.put(praise);
			return null;
		});
		s.on("activity.do?getCommentList", r -> {
			d.caller(r);
			JSONObject act = activity(d, r.param("activityid"));
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject c : newestFirst(d.comments)) {
				if (c.getString("activityid").equals(act.getString("activityid"))) {
					JSONObject o = d.user(c.getString("owner")).userBean();
					o.put("commentid", c.getString("commentid"));
					o.put("createtime", c.getLong("createtime"));
					o.put("content", c.getString("content"));
					if (c.has("receid")) {
						o.put("receid", c.getString("receid"));
						o.put("receName", Account.escape(d.user(c.getString("receid")).nickname()));
					}
					list.add(o);
				}
			}
			return paged(r, list, "commentid");
		});
		s.on("activity.do?addComment", r -> {
			Account me = d.caller(r);
			JSONObject act = activity(d, r.param("activityid"));
			JSONObject c = new JSONObject();
			c.put("content", content(r));
			if (r.param("commentid") != null) {
				c.put("receid", comment(d, act, r.param("commentid")).getString("owner"));
			}
			c.put("commentid", d.newId());
			c.put("activityid", act.getString("activityid"));
			c.put("owner", me.userid());
			c.put("createtime", Data.now());
			d.comments.add(c);
			return null;
		});
		s.on("activity.do?delComment", r -> {
			Account me = d.caller(r);
			JSONObject act = activity(d, r.param("activityid"));
			JSONObject c = comment(d, act, r.param("commentid"));
			if (!me.userid().equals(act.getString("owner")) && !me.userid().equals(c.getString("owner"))) {
				throw new AppServer.Refusal(4, "只能删除自己的评论或自己动态下的评论");
			}
			d.comments.remove(c);
			return null;
		});
		s.on("activity.do?getMyCommentIList", r -> paged(r, events(d, d.caller(r), 0), "seq"));
		s.on("activity.do?getCommentINew", r -> {
			Account me = d.caller(r);
			String since = r.param("synTime");
			List<JSONObject> news = events(d, me, since == null || since.isEmpty() ? 0 : Long.parseLong(since));
			if (news.isEmpty()) {
				return null;
			}
			JSONObject o = AccountActions.result(news.get(0));
			o.put("syntime", news.get(0).getLong("seq"));
			return o;
		});
	}

	/**
	 * What others did to the caller's activities and comments after seq since, newest first, as
	 * ActivityCommentBeans: the doer's UserBean fields, the activity's content as topcontent, the
	 * comment or reply as bottomcontent; isActy 1 a comment on an activity of the caller, 0 a
	 * reply to a comment of the caller, 2 a praise.
	 */
	static List<JSONObject> events(Data d, Account me, long since) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : d.comments) {
			JSONObject act = find(d.activities, "activityid", c.getString("activityid"));
			boolean toMe = me.userid().equals(c.optString("receid"));
			if (!c.getString("owner").equals(me.userid()) && act != null
					&& (toMe || act.getString("owner").equals(me.userid()))) {
				list.add(event(d, act, c.getString("owner"), Long.parseLong(c.getString("commentid")),
						c.getLong("createtime"), c.getString("content"), toMe ? 0 : 1));
			}
		}
		for (JSONObject act : d.activities) {
			JSONArray praises = act.getJSONArray("praises");
			for (int i = 0; act.getString("owner").equals(me.userid()) && i < praises.length(); i++) {
				JSONObject p = praises.getJSONObject(i);
				if (!p.getString("userid").equals(me.userid())) {
					list.add(event(d, act, p.getString("userid"), p.getLong("seq"), p.getLong("time"), "顶了你的动态", 2));
				}
			}
		}
		list.removeIf(e -> e.optLong("seq") <= since);
		list.sort(Comparator.comparingLong(e -> -e.optLong("seq")));
		return list;
	}

	private static JSONObject event(Data d, JSONObject act, String from, long seq, long time, String text, int kind)
			throws JSONException {
		JSONObject o = d.user(from).userBean();
		o.put("activityid", act.getString("activityid"));
		o.put("commentid", String.valueOf(seq));
		o.put("seq", seq);
		o.put("topcontent", act.getString("content"));
		o.put("bottomcontent", text);
		o.put("createtime", time);
		o.put("isActy", kind);
		return o;
	}

	/** {total, results, minId} of the rows newer than or as new as minId (page 1 counts all). */
	static JSONObject paged(AppServer.Request r, List<JSONObject> rows, String idKey) throws JSONException {
		String minId = r.param("minId");
		if (minId != null && !"1".equals(r.param("pageNo"))) {
			rows.removeIf(o -> o.optLong(idKey) > Long.parseLong(minId));
		}
		long max = 0;
		for (JSONObject o : rows) {
			max = Math.max(max, o.optLong(idKey));
		}
		JSONObject page = AppServer.page(r, rows, PAGE_SIZE);
		page.put("minId", String.valueOf(max));
		return page;
	}

	static List<JSONObject> newestFirst(List<JSONObject> list) {
		List<JSONObject> copy = new ArrayList<JSONObject>(list);
		java.util.Collections.reverse(copy);
		return copy;
	}

	static List<JSONObject> beans(Data d, List<JSONObject> acts) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject act : acts) {
			list.add(d.activityBean(act));
		}
		return list;
	}

	static JSONObject activity(Data d, String activityid) {
		JSONObject act = find(d.activities, "activityid", activityid);
		if (act == null) {
			throw new AppServer.Refusal(2, "动态不存在");
		}
		return act;
	}

	static JSONObject comment(Data d, JSONObject act, String commentid) {
		JSONObject c = find(d.comments, "commentid", commentid);
		if (c == null || !c.optString("activityid").equals(act.optString("activityid"))) {
			throw new AppServer.Refusal(2, "评论不存在");
		}
		return c;
	}

	static JSONObject find(List<JSONObject> list, String key, String id) {
		for (JSONObject o : list) {
			if (o.optString(key).equals(id)) {
				return o;
			}
		}
		return null;
	}

	/** The posted text, HTML-escaped (the app shows it as HTML); empty text is refused. */
	static String content(AppServer.Request r) {
		String content = r.param("content");
		if (content == null || content.trim().isEmpty()) {
			throw new AppServer.Refusal(3, "内容不能为空");
		}
		return Account.escape(content);
	}

	static boolean same(Account a, Account b, String key) {
		return a.info.has(key) && a.info.optString(key).equals(b.info.optString(key));
	}
}
