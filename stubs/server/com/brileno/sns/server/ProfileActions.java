/*
 * The replacement server's actions of editing the own profile, photos, daily sign-in, blacklist, issues and upgrades.
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class ProfileActions {
	/** Charm a daily sign-in brings. */
	static final int SIGN_CHARM = 2;
	/** Profile keys saved as text; every other key holds a number. */
	static final List<String> TEXT_KEYS = Arrays.asList("nickname", "userkey", "province", "city", "nprovince",
			"ncity", "figureurl", "soundnote", "shortnote");

	static void install(AppServer s, final Data d) {
		// "userInfo.<k>", "userDetail.<k>", "userInterest.<k>" (codes joined by commas); an empty
		// value leaves the field as it was.
		s.on("set.do?saveUserInformation", r -> {
			Account a = d.caller(r);
			for (Map.Entry<String, String> e : r.params().entrySet()) {
				String key = e.getKey();
				String value = e.getValue();
				if (value == null || value.trim().isEmpty()) {
					continue;
				}
				int dot = key.indexOf('.');
				String group = dot < 0 ? "" : key.substring(0, dot);
				String name = key.substring(dot + 1);
				if (group.equals("userInfo") && Arrays.asList(Account.INFO_KEYS).contains(name)) {
					a.info.put(name, value(name, value));
				} else if (group.equals("userDetail") && Arrays.asList(Account.DETAIL_KEYS).contains(name)) {
					a.detail.put(name, value(name, value));
				} else if (group.equals("userInterest") && Arrays.asList(Account.INTEREST_KEYS).contains(name)) {
					a.interest.put(name, new JSONArray(Arrays.asList(value.split(","))));
				}
			}
			return null;
		});
		s.on("set.do?commitApply", r -> {
			Account a = d.caller(r);
			if (a.sexChangeAsked) {
				throw new AppServer.Refusal(3, "已提交过修改性别的申请");
			}
			a.sexChangeAsked = true;
			return new AppServer.Reply(null, "修改性别的申请已提交，请等待审核");
		});
		s.on("set.do?sign", r -> {
			Account a = d.caller(r);
			if (Data.today().equals(a.signedDay)) {
				throw new AppServer.Refusal(3, "今天已经签到过了");
			}
			a.signedDay = Data.today();
			a.meili += SIGN_CHARM;
			return new AppServer.Reply(null, "签到成功，魅力值+" + SIGN_CHARM);
		});
		s.on("set.do?getMeiLi", r -> {
			JSONObject o = new JSONObject();
			o.put("meili", d.caller(r).meili);
			return o;
		});
		s.on("photo.do?del", r -> {
			Account a = d.caller(r);
			for (JSONObject photo : a.photos) {
				if (photo.getString("photo_id").equals(r.param("photo_id"))) {
					a.photos.remove(photo);
					return null;
				}
			}
			throw new AppServer.Refusal(2, "没有这张照片");
		});
		s.on("set.do?blacklist", r -> {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (String userid : d.caller(r).blacklist) {
				Account b = d.user(userid);
				JSONObject o = new JSONObject();
				o.put("userId", userid);
				o.put("nickname", Account.escape(b.nickname()));
				if (b.info.has("figureurl")) {
					o.put("figureurl", b.info.getString("figureurl"));
				}
				list.add(o);
			}
			return AppServer.page(r, list, 20);
		});
		s.on("set.do?deleteBlacklist", r -> {
			Account a = d.caller(r);
			String ids = r.param("blackids");
			if (ids == null || !a.blacklist.removeAll(Arrays.asList(ids.split(",")))) {
				throw new AppServer.Refusal(2, "不在黑名单中");
			}
			return null;
		});
		s.on("customService.do?submitProblem", r -> {
			Account a = d.caller(r);
			String content = r.param("content");
			if (content == null || content.trim().isEmpty()) {
				throw new AppServer.Refusal(3, "请填写反馈内容");
			}
			JSONObject problem = new JSONObject();
			problem.put("content", content);
			problem.put("qq", r.param("qq"));
			problem.put("model", r.param("model"));
			problem.put("imageFile", r.param("imageFile"));
			problem.put("time", Data.now());
			a.problems.add(problem);
			return new AppServer.Reply(null, "感谢您的反馈");
		});
	}

	private static Object value(String name, String value) {
		return TEXT_KEYS.contains(name) ? value : (Object) Long.valueOf(value.trim());
	}
}
