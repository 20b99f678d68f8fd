/*
 * The replacement server's actions of sign-in, registration, profiles, uploads and upgrades.
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

class AccountActions {

	static void install(AppServer s, final Data d) {
		s.on("login.do", r -> {
			Account a = d.signIn(r.openid());
			a.lastVisit = Data.now();
			JSONObject login = new JSONObject();
			login.put("regstatus", a.registered ? 0 : -1);
			if (a.registered) {
				login.put("birthday", a.info.getLong("birthday"));
				login.put("province", a.info.getString("province"));
				login.put("city", a.info.getString("city"));
			}
			return result(login);
		});
		s.on("register.do", r -> {
			Account a = d.caller(r);
			String nickname = r.param("nickname");
			if (nickname == null || nickname.trim().isEmpty() || r.param("sex") == null
					|| r.param("province") == null || r.param("city") == null) {
				throw new AppServer.Refusal(3, "资料不完整");
			}
			LocalDate birthday = LocalDate.of(Integer.parseInt(r.param("year")), Integer.parseInt(r.param("month")),
					Integer.parseInt(r.param("day")));
			a.info.put("nickname", nickname.trim());
			a.info.put("sex", Integer.parseInt(r.param("sex")));
			a.info.put("birthday", birthday.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
			a.info.put("province", r.param("province"));
			a.info.put("city", r.param("city"));
			a.registered = true;
			return null;
		});
		s.on("logout.do", r -> {
			d.caller(r);
			return null;
		});
		s.on("set.do", r -> {
			Account me = d.caller(r);
			String userid = r.param("userid");
			Account a = userid == null ? me : d.user(userid);
			if (a != me) {
				JSONObject visit = new JSONObject();
				visit.put("visitor", me.userid());
				visit.put("visited", a.userid());
				visit.put("time", Data.now());
				visit.put("isNew", true);
				d.visits.add(visit);
			}
			JSONObject info = new JSONObject();
			info.put("userInfo", a.userBean());
			info.getJSONObject("userInfo").put("visitors", d.visitorsOf(a.userid()));
			info.put("userDetail", a.detailBean());
			info.put("userInterest", a.interest);
			info.put("userPhotos", a.photosBean());
			JSONObject activity = d.latestActivity(a.userid());
			if (activity != null) {
				info.put("activity", d.activityBean(activity));
			}
			List<JSONObject> gifts = d.gifts(a.userid(), false);
			JSONObject giftdetail = new JSONObject();
			giftdetail.put("count", gifts.size());
			giftdetail.put("giftarray", new JSONArray(gifts.subList(0, Math.min(4, gifts.size()))));
			info.put("giftdetail", giftdetail);
			return result(info);
		});
		s.on("set.do?getBaseUserInfo", r -> {
			d.caller(r);
			JSONObject info = new JSONObject();
			info.put("userInfo", d.user(r.param("userid")).userBean());
			return result(info);
		});
		s.on("upload.do?save&type=1", r -> {
			Account a = d.caller(r);
			a.info.put("figureurl", photoUrl(r));
			return null;
		});
		s.on("upload.do?save&type=0", r -> {
			Account a = d.caller(r);
			String url = photoUrl(r);
			String id = r.param("photo_id");
			for (JSONObject photo : a.photos) {
				if (photo.getString("photo_id").equals(id)) {
					photo.put("photo_url", url);
					return null;
				}
			}
			JSONObject photo = new JSONObject();
			photo.put("photo_id", String.valueOf(a.nextPhotoId++));
			photo.put("photo_url", url);
			a.photos.add(photo);
			return null;
		});
		s.on("update.do", r -> {
			JSONObject version = new JSONObject();
			version.put("versionCode", d.versionCode);
			version.put("downloadLink", d.server.root() + "files/sns-" + d.versionCode + ".apk");
			version.put("describe", "版本 " + d.versionCode);
			return result(version);
		});
	}

	/** Most answers carry their bean under "result". */
	static JSONObject result(Object bean) throws JSONException {
		JSONObject o = new JSONObject();
		o.put("result", bean);
		return o;
	}

	private static String photoUrl(AppServer.Request r) throws JSONException {
		String url = r.param("photoUrl");
		if (url == null || url.isEmpty()) {
			throw new AppServer.Refusal(3, "没有图片");
		}
		return url;
	}
}
