/*
 * The replacement server's actions of services, orders, payment pages and gifts.
 * Payment itself is not rebuilt: an order counts as paid only when a test marked it
 * (AppServer.markPaid). The next request of a signed-in account (Data.caller) or pay page after
 * that grants what was bought: VIP (Account.vip), services (service.do?my) or the gift
 * (Data.giftsGiven, meili).
 */
package com.brileno.sns.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class BillingActions {
	/** The services: {serviceid, title, summary, type (0 time, 1 count), buyable}. */
	private static final Object[][] SERVICES = {
			{ 1, "VIP会员", "尊享全部会员特权", 0, true },
			{ 2, "邮箱置顶", "你的消息排在对方邮箱最前", 0, true },
			{ 3, "搜索置顶", "你排在搜索结果最前", 0, true },
			{ 4, "高级搜索", "按星座、收入和所在地搜索，VIP专享", 0, false },
			{ 5, "更多好友", "最多可喜欢200人，VIP专享", 0, false },
			{ 6, "查看QQ", "查看对方的QQ号码", 1, true } };
	/** What can be bought: {id, serviceid, price, oldprice, unit (months or uses), list}. */
	private static final Object[][] ITEMS = {
			{ 101, 1, 10.0, 15.0, 1, "buyVip" },
			{ 102, 1, 28.0, 45.0, 3, "buyVip" },
			{ 103, 1, 98.0, 180.0, 12, "buyVip" },
			{ 201, 2, 5.0, 8.0, 1, "buySingle" },
			{ 202, 3, 5.0, 8.0, 1, "buySingle" },
			{ 301, 6, 2.0, 3.0, 1, "buyAddQQ" } };
	private static final int VIP = 1;
	/** Pay methods (payfunc bits): 1 Alipay, 2 Tencent, 4 Shenzhou, 8 Huafubao. */
	private static final int PAY_ALL = 15;
	private static final int PAY_TENCENT = 2;
	private static final int PAY_HUAFUBAO = 8;
	/** Huafubao (the phone bill) takes orders up to this total. */
	private static final double HUAFUBAO_MAX = 30;
	private static final int PAGE = 20;

	static void install(AppServer s, final Data d) {
		s.on("service.do", r -> {
			d.caller(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (Object[] service : SERVICES) {
				list.add(service(d, (Integer) service[0]));
			}
			return AppServer.page(r, list, PAGE);
		});
		for (final String name : new String[] { "buyVip", "buySingle" }) {
			s.on("service.do?" + name, r -> {
				d.caller(r);
				List<JSONObject> list = new ArrayList<JSONObject>();
				for (Object[] item : ITEMS) {
					if (item[5].equals(name)) {
						list.add(item(d, (Integer) item[0]));
					}
				}
				return AppServer.page(r, list, PAGE);
			});
		}
		s.on("service.do?buyAddQQ", r -> {
			d.caller(r);
			return AccountActions.result(item(d, 301));
		});
		s.on("service.do?my", r -> {
			Account me = d.caller(r);
			List<JSONObject> list = new ArrayList<JSONObject>();
			List<JSONObject> orders = new ArrayList<JSONObject>(d.orders.values());
			for (int i = orders.size() - 1; i >= 0; i--) {
				JSONObject o = orders.get(i);
				if (o.optBoolean("granted") && !o.has("giftid") && me.userid().equals(o.getString("owner"))) {
					JSONArray lines = o.getJSONArray("payitems");
					for (int j = 0; j < lines.length(); j++) {
						list.add(myService(d, lines.getJSONObject(j), o.getLong("paidtime")));
					}
				}
			}
			return AppServer.page(r, list, PAGE);
		});
		s.on("order.do", r -> {
			Account me = d.caller(r);
			String ids = r.param("ids");
			if (ids == null || ids.trim().isEmpty()) {
				throw new AppServer.Refusal(3, "请选择服务");
			}
			JSONArray lines = new JSONArray();
			double total = 0;
			for (String part : ids.split(",")) {
				String[] idCount = part.trim().split("\\*");
				JSONObject line = item(d, Integer.parseInt(idCount[0]));
				int count = idCount.length > 1 ? Integer.parseInt(idCount[1]) : 1;
				if (count < 1) {
					throw new AppServer.Refusal(3, "数量有误");
				}
				if (count > 1) {
					line.put("title", line.getString("title") + " ×" + count);
				}
				line.put("count", count);
				total += line.getDouble("price") * count;
				lines.put(line);
			}
			return AccountActions.result(order(d, me, lines, total));
		});
		s.on("order.do?applyPayGift", r -> {
			Account me = d.caller(r);
			Account to = d.user(r.param("userid"));
			JSONObject gift = d.gift(r.param("giftid"));
			JSONObject line = new JSONObject();
			line.put("id", Long.parseLong(gift.getString("giftid")));
			line.put("title", gift.getString("name"));
			line.put("icon", gift.getString("url"));
			line.put("image", gift.getString("image"));
			line.put("desc", "");
			line.put("type", 1);
			line.put("price", gift.getDouble("price"));
			JSONObject o = order(d, me, new JSONArray().put(line), gift.getDouble("price"));
			o.put("body", "送给" + to.nickname() + "的礼物：" + gift.getString("name"));
			o.put("giftid", gift.getString("giftid"));
			o.put("to", to.userid());
			return AccountActions.result(o);
		});
		s.on("pay.do", r -> {
			JSONObject o = ownOrder(d, r, PAY_TENCENT);
			JSONObject pay = new JSONObject();
			pay.put("payurl", d.server.base() + "pay.do?view&orderNum=" + o.getString("ordernum"));
			return pay;
		});
		s.on("order.do?huafubaoView", r -> {
			JSONObject o = ownOrder(d, r, PAY_HUAFUBAO);
			JSONObject f = new JSONObject();
			f.put("merId", "9996");
			f.put("goodsId", "lianai");
			f.put("orderId", o.getString("ordernum"));
			f.put("merDate", new SimpleDateFormat("yyyyMMdd").format(new Date(o.getLong("date") * 1000)));
			f.put("amount", String.valueOf(Math.round(o.getDouble("total") * 100)));
			f.put("merPriv", o.getString("owner"));
			f.put("expand", "");
			f.put("goodsInf", o.getString("subject"));
			return f;
		});
		// The web pay pages (PayActivity): Tencent's payurl, Shenzhou and Alipay.
		s.raw("pay.do?view", r -> payPage(d, r, "pay_result", "0"));
		s.raw("order.do?payView", r -> payPage(d, r, "resultcode", "200"));
		s.raw("order.do?alipayView", r -> payPage(d, r, "pay_result", "0"));
		s.raw("order.do?payResult", r -> AppServer.Page.html("<html><body><p>"
				+ (d.server.isPaid(r.param("orderNum")) ? "支付成功" : "支付未完成") + "</p></body></html>"));
		s.on("gift.do?getGiftLib", r -> {
			d.caller(r);
			return AppServer.page(r, d.giftLib, PAGE);
		});
		s.on("gift.do?getSendGiftList", r -> AppServer.page(r, d.gifts(d.caller(r).userid(), true), PAGE));
		s.on("gift.do?getReceiveGiftList", r -> {
			Account me = d.caller(r);
			String userid = r.param("userid");
			return AppServer.page(r, d.gifts(userid == null ? me.userid() : d.user(userid).userid(), false), PAGE);
		});
	}

	/** Grants what each newly paid order bought. */
	static void settle(Data d) throws JSONException {
		for (JSONObject o : d.orders.values()) {
			if (o.optBoolean("granted") || !d.server.isPaid(o.getString("ordernum"))) {
				continue;
			}
			o.put("granted", true);
			o.put("paidtime", Data.now());
			Account owner = d.accounts.get(o.getString("owner"));
			if (o.has("giftid")) {
				JSONObject given = new JSONObject();
				given.put("giftid", o.getString("giftid"));
				given.put("from", o.getString("owner"));
				given.put("to", o.getString("to"));
				given.put("date", Data.now());
				d.giftsGiven.add(given);
				Account to = d.accounts.get(o.getString("to"));
				if (to != null) {
					to.meili += d.gift(o.getString("giftid")).getInt("value");
				}
			} else if (owner != null) {
				JSONArray lines = o.getJSONArray("payitems");
				for (int i = 0; i < lines.length(); i++) {
					owner.vip |= lines.getJSONObject(i).getInt("serviceid") == VIP;
				}
			}
		}
	}

	/** A new unpaid order of the caller for these lines (ServicePayBeans). */
	private static JSONObject order(Data d, Account me, JSONArray lines, double total) throws JSONException {
		StringBuilder subject = new StringBuilder();
		for (int i = 0; i < lines.length(); i++) {
			subject.append(i > 0 ? "、" : "").append(lines.getJSONObject(i).getString("title"));
		}
		JSONObject o = new JSONObject();
		o.put("ordernum", Long.parseLong(d.newId()));
		o.put("owner", me.userid());
		o.put("total", total);
		o.put("payitems", lines);
		o.put("date", Data.now());
		o.put("subject", subject.toString());
		o.put("body", me.nickname() + "的订单：" + subject);
		o.put("payfunc", total <= HUAFUBAO_MAX ? PAY_ALL : PAY_ALL & ~PAY_HUAFUBAO);
		d.orders.put(o.getString("ordernum"), o);
		return o;
	}

	/** The caller's own order named by orderNum, payable by the given method. */
	private static JSONObject ownOrder(Data d, AppServer.Request r, int payBit) throws JSONException {
		Account me = d.caller(r);
		JSONObject o = d.orders.get(r.param("orderNum"));
		if (o == null || !me.userid().equals(o.getString("owner"))) {
			throw new AppServer.Refusal(2, "订单不存在");
		}
		if ((o.getInt("payfunc") & payBit) == 0) {
			throw new AppServer.Refusal(3, "该订单不能用这种方式支付");
		}
		return o;
	}

	/**
	 * A pay page: it shows the order and sends the browser on to a URL whose resultKey says
	 * okCode for a paid order and -1 otherwise.
	 */
	private static AppServer.Page payPage(Data d, AppServer.Request r, String resultKey, String okCode)
			throws Exception {
		settle(d);
		String num = String.valueOf(r.param("orderNum"));
		JSONObject o = d.orders.get(num);
		String next = d.server.base() + "order.do?payResult&orderNum=" + URLEncoder.encode(num, "UTF-8") + "&"
				+ resultKey + "=";
		String text;
		if (o == null) {
			text = "订单不存在";
			next += "-1&result=" + URLEncoder.encode(text, "UTF-8");
		} else if (o.optBoolean("granted")) {
			text = "支付成功";
			next += okCode;
		} else {
			text = "订单未支付";
			next += "-1";
		}
		String order = o == null ? "" : "<p>" + Account.escape(o.getString("subject")) + "</p><p>合计："
				+ o.getDouble("total") + "元</p>";
		return AppServer.Page.html("<html><head><meta charset=\"utf-8\"><title>支付</title>"
				+ "</head><body>" + order + "<p>" + text + "</p><a id=\"result\" href=\"" + next
				+ "\">返回应用</a><script>location.href = \"" + next + "\";</script></body></html>");
	}

	/** A ServiceBean of the catalogue, with its icon and picture served by the server. */
	private static JSONObject service(Data d, int serviceid) throws JSONException {
		for (Object[] row : SERVICES) {
			if ((Integer) row[0] == serviceid) {
				JSONObject o = new JSONObject();
				o.put("serviceid", serviceid);
				o.put("title", row[1]);
				o.put("summary", row[2]);
				o.put("desc", "<b>" + row[1] + "</b><br/>" + row[2]);
				o.put("type", row[3]);
				o.put("buyable", row[4]);
				o.put("icon", d.server.staticUrl("service_" + serviceid));
				o.put("image", d.server.staticUrl("service_big_" + serviceid));
				return o;
			}
		}
		throw new AppServer.Refusal(2, "没有这项服务");
	}

	/** A ServicePayBean: the service's fields, then the item's id, price and unit. */
	private static JSONObject item(Data d, int id) throws JSONException {
		for (Object[] row : ITEMS) {
			if ((Integer) row[0] == id) {
				JSONObject o = service(d, (Integer) row[1]);
				int unit = (Integer) row[4];
				if (o.getInt("type") == 0) {
					o.put("title", o.getString("title") + " " + (unit % 12 == 0 ? unit / 12 + "年" : unit + "个月"));
				}
				o.put("id", id);
				o.put("price", row[2]);
				o.put("oldprice", row[3]);
				o.put("unit", unit);
				return o;
			}
		}
		throw new AppServer.Refusal(2, "没有这项服务");
	}

	/**
	 * A MyServiceBean for one bought line: a time service counts the days it runs (count) and
	 * the days left; a count service counts its uses.
	 */
	private static JSONObject myService(Data d, JSONObject line, long paid) throws JSONException {
		JSONObject o = service(d, line.getInt("serviceid"));
		int units = line.getInt("unit") * line.optInt("count", 1);
		o.put("startdate", paid);
		if (o.getInt("type") == 0) {
			LocalDate start = Data.day(paid);
			long days = ChronoUnit.DAYS.between(start, start.plusMonths(units));
			o.put("count", days);
			o.put("left", Math.max(0, days - ChronoUnit.DAYS.between(start, LocalDate.now())));
		} else {
			o.put("count", units);
			o.put("left", units);
		}
		return o;
	}
}
