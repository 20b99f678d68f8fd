/*
 * The replacement server's actions of chat messages, quick phrases, poll times, chat backgrounds, new gifts for the sync.
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class MessageActions {
	/** The poll intervals in seconds that msg.do?getPullTimes hands out: app in front, app behind. */
	static final int FRONT = 5, BEHIND = 30;
	/** Rows per page of pageElemants.do. */
	static final int PAGE = 10;
	/** The quick phrases of msg.do?contents (the app joins them with commas, so none holds one). */
	static final String[] CONTENTS = { "你好，很高兴认识你！", "在干嘛呢？", "可以交个朋友吗？", "你的照片真好看", "周末有空一起喝咖啡吗？",
			"晚安，好梦", "今天过得怎么样？", "我也喜欢旅行" };
	/** The chat backgrounds: title and description; the imageid is the position from 1. */
	static final String[][] BACKGROUNDS = { { "蓝天", "晴朗的天空" }, { "海边", "安静的海岸" }, { "花海", "满山的花" },
			{ "星空", "夏夜的星星" }, { "森林", "清晨的树林" }, { "雪景", "冬天的第一场雪" }, { "咖啡", "午后的咖啡馆" },
			{ "城市", "夜晚的灯光" }, { "草原", "远方的草原" }, { "樱花", "春天的樱花" }, { "落日", "傍晚的晚霞" },
			{ "雨天", "窗外的雨" } };

	static void install(AppServer s, final Data d) {
		// senderid names the receiver; the message is kept for it until its synMsgs
		s.on("msg.do?writeMsg", r -> {
			Account me = d.caller(r);
			Account to = d.user(r.param("senderid"));
			String content = r.param("content");
			if (content == null || content.isEmpty()) {
				throw new AppServer.Refusal(3, "消息不能为空");
			}
			if (to.blacklist.contains(me.userid())) {
				throw new AppServer.Refusal(4, "对方已将你加入黑名单");
			}
			JSONObject m = new JSONObject();
			m.put("senderid", me.userid());
			m.put("receiverid", to.userid());
			m.put("content", content);
			m.put("sendtime", Data.now());
			m.put("seq", Long.parseLong(d.newId()));
			d.messages.add(m);
			JSONObject o = new JSONObject();
			o.put("sendTime", m.getLong("sendtime"));
			return o;
		});
		// the messages to the caller after the seq synTime, one contentlist per sender; syntime is the last seq
		s.on("msg.do?synMsgs", r -> {
			Account me = d.caller(r);
			long since = number(r.param("synTime")), syntime = since;
			Map<String, JSONArray> bySender = new LinkedHashMap<String, JSONArray>();
			for (JSONObject m : d.messages) {
				if (m.getString("receiverid").equals(me.userid()) && m.getLong("seq") > since) {
					JSONObject bean = new JSONObject(m, new String[] { "senderid", "receiverid", "content", "sendtime" });
					bean.put("status", 0);
					bySender.computeIfAbsent(m.getString("senderid"), k -> new JSONArray()).put(bean);
					syntime = Math.max(syntime, m.getLong("seq"));
				}
			}
			JSONArray results = new JSONArray();
			for (JSONArray list : bySender.values()) {
				results.put(new JSONObject().put("contentlist", list));
			}
			JSONObject o = new JSONObject();
			o.put("results", results);
			o.put("syntime", syntime);
			return o;
		});
		// the caller's mailbox from that peer goes; what the caller sent stays with the peer
		s.on("msg.do?deleteMsg", r -> {
			Account me = d.caller(r);
			String peer = d.user(r.param("senderid")).userid();
			d.messages.removeIf(m -> me.userid().equals(m.optString("receiverid")) && peer.equals(m.optString("senderid")));
			return null;
		});
		s.on("msg.do?contents", r -> {
			d.caller(r);
			return AccountActions.result(new JSONObject().put("contents", new JSONArray(CONTENTS)));
		});
		s.on("msg.do?getPullTimes", r -> {
			d.caller(r);
			return AccountActions.result(new JSONObject().put("front", FRONT).put("behind", BEHIND));
		});

		s.on("pageElemants.do", r -> {
			d.caller(r);
			return AppServer.page(r, backgrounds(d), PAGE);
		});
		s.on("pageElemants.do?saveUserBackImage", r -> {
			d.caller(r).chatBackground = background(d, r.param("imageid")).getString("imageid");
			return null;
		});
		s.on("pageElemants.do?deleteUserBackImage", r -> {
			d.caller(r).chatBackground = null;
			return null;
		});
		s.on("pageElemants.do?getUserBackImage", r -> {
			Account me = d.caller(r);
			return me.chatBackground == null ? null : AccountActions.result(background(d, me.chatBackground));
		});

		// synTime is the count of gifts given when the caller last asked; the newest since then, if any
		s.on("gift.do?getNewGift", r -> {
			Account me = d.caller(r);
			for (int i = d.giftsGiven.size() - 1; i >= number(r.param("synTime")); i--) {
				JSONObject given = d.giftsGiven.get(i);
				if (me.userid().equals(given.getString("to"))) {
					JSONObject o = AccountActions.result(d.giftRelation(given));
					o.put("syntime", d.giftsGiven.size());
					return o;
				}
			}
			return null;
		});
	}

	/** The chat backgrounds as ChatBgBeans, with pictures the server serves. */
	static List<JSONObject> backgrounds(Data d) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < BACKGROUNDS.length; i++) {
			String id = String.valueOf(i + 1);
			JSONObject bg = new JSONObject();
			bg.put("imageid", id);
			bg.put("title", BACKGROUNDS[i][0]);
			bg.put("description", BACKGROUNDS[i][1]);
			bg.put("url", d.server.staticUrl("chatbg_" + id));
			bg.put("url_yulan", d.server.staticUrl("chatbg_pre_" + id));
			list.add(bg);
		}
		return list;
	}

	static JSONObject background(Data d, String imageid) throws JSONException {
		for (JSONObject bg : backgrounds(d)) {
			if (bg.getString("imageid").equals(imageid)) {
				return bg;
			}
		}
		throw new AppServer.Refusal(2, "没有这个背景");
	}

	/** A sync cursor sent by the app: bare or absent on the first sync, meaning from the start. */
	static long number(String s) {
		return s == null || !s.trim().matches("\\d{1,18}") ? 0 : Long.parseLong(s.trim());
	}
}
