/*
 * Drives the billing screens end to end on top of PayTestCase: signing in, opening the VIP centre,
 * choosing VIP terms or single services, submitting an order and paying it by each method. Each
 * step takes the activity that the previous click started, through next or awaitNext, and then
 * checks its texts, visibilities, toasts and dialogs. Orders that should succeed are marked paid
 * with server.markPaid before pay is called; unmarked orders report failure. Server state for ME
 * is read back through post and profile, where serviceflag is 0 before any VIP payment and 255
 * after one.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AbsListView;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.mgr.SyncManager;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** VIP and services, orders and payment, purchased services and the VIP limits. */
public class BillingTest extends PayTestCase {

	@Test
	public void vipCentreShowsMyStatusAndTheCatalogue() throws Exception {
		BillingList billing = billingList(signIn());
		AbsListView list = billing.getListView();
		// The catalogue loads asynchronously, so the test waits for all six rows before reading
		// texts; rows 0 and 3, clicked below, would not exist earlier.
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 6);
		List<String> texts = texts(billing);
		// A user without VIP sees the name row and the not-VIP label, and the VIP icon stays
		// hidden.
		assertTrue(texts.contains("我"));
		assertTrue(texts.contains(string(R.string.label_not_vip)));
		assertEquals(View.GONE, billing.findViewById(R.id.vip_icon).getVisibility());
		// Row 0 opens a detail page with a visible buy area, while row 3 opens one with the buy
		// area hidden, so not every catalogue row can be bought from its own page.
		clickRow(list, 0);
		Activity vip = next(billing);
		assertTrue(texts(vip).contains("VIP会员"));
		assertEquals(View.VISIBLE, vip.findViewById(R.id.buy_container).getVisibility());
		clickRow(list, 3);
		assertEquals(View.GONE, next(billing).findViewById(R.id.buy_container).getVisibility());
		billing.findViewById(R.id.my_service).performClick();
		assertTrue(next(billing) instanceof ServicePaidList);
		billing.findViewById(R.id.buy_service).performClick();
		assertTrue(texts(next(billing)).contains(string(R.string.title_buy_services)));
	}

	@Test
	public void buyVipOrdersTheOneChosenTerm() throws Exception {
		// The VIP list opens with one term already chosen, so the total starts at 1 item, 10.0.
		ServiceList vips = serviceList(billingList(signIn()), R.id.buy_vip, "VIP会员 1个月");
		assertTrue(texts(vips).contains("共1项，合计：10.0元"));
		// Clicking another term replaces the choice instead of adding to it: the count stays at 1
		// and the total becomes 28.0.
		clickRow(vips.getListView(), 1);
		assertTrue(texts(vips).contains("共1项，合计：28.0元"));
		OrderDetailActivity order = submit(vips);
		assertTrue(texts(order).contains("VIP会员 3个月"));
		assertTrue(texts(order).contains("共1项，合计：28.0元"));
		// The phone-bill view of the order gives its amount in hundredths of the total, so 28.0
		// becomes "2800".
		JSONObject hfb = post(ME, "order.do?huafubaoView", "orderNum", orderNum(order)).getJSONObject("results");
		assertEquals("2800", hfb.getString("amount"));
	}

	@Test
	public void singleServicesAreOrderedTogetherAndNoneIsRefused() throws Exception {
		ServiceList singles = serviceList(billingList(signIn()), R.id.buy_service, "邮箱置顶 1个月");
		// Submitting with nothing chosen only shows a toast and starts no activity, so next
		// returns null.
		singles.findViewById(R.id.submit_order).performClick();
		assertEquals(string(R.string.toast_select_service), ShadowToast.getTextOfLatestToast());
		assertNull(next(singles));
		// Unlike VIP terms, single services add up: two clicked rows give 2 items, and the total
		// of 10.0 covers both.
		clickRow(singles.getListView(), 0);
		clickRow(singles.getListView(), 1);
		assertTrue(texts(singles).contains("共2项，合计：10.0元"));
		OrderDetailActivity order = submit(singles);
		// The order shows both services in one text, one per line, in row order.
		assertTrue(texts(order).contains("邮箱置顶 1个月\n搜索置顶 1个月"));
	}

	@Test
	public void addQqUnitsFromAProfileAndPayByPhoneBill() throws Exception {
		signIn();
		// A second user is needed so the QQ purchase starts from a profile other than ME's.
		register("her", "她", 2);
		Activity profile = profileOf("her", "她");
		profile.findViewById(R.id.tab_qq).performClick();
		QQServiceBuyActivity qq = (QQServiceBuyActivity) next(profile);
		// The QQ screen starts at one unit of 2.0; two increases make three units, 3 × 2.0 = 6.0.
		waitUntil(() -> texts(qq).contains("合计：2.0元"));
		qq.findViewById(R.id.count_increase).performClick();
		qq.findViewById(R.id.count_increase).performClick();
		assertTrue(texts(qq).contains("合计：6.0元"));
		OrderDetailActivity order = submit(qq);
		assertTrue(texts(order).contains("查看QQ ×3"));
		// The order is marked paid first, so the phone-bill payment below reports success.
		server.markPaid(orderNum(order));
		assertEquals(string(R.string.result_pay_success), pay(order, R.id.huafubao_action));
		// After success the purchased-services list is started from the QQ screen, which finishes,
		// and the list counts all 3 units once loaded.
		ServicePaidList paid = (ServicePaidList) next(qq);
		assertTrue(qq.isFinishing());
		waitUntil(() -> texts(paid).contains(string(R.string.service_count_all, 3)));
	}

	@Test
	public void qqUnitsStayWithin1To50AndBigOrdersCannotGoOnThePhoneBill() throws Exception {
		signIn();
		QQServiceBuyActivity qq = launch(QQServiceBuyActivity.class);
		waitUntil(() -> texts(qq).contains("合计：2.0元"));
		// Reducing at 1 leaves the count at 1, its lower bound.
		qq.findViewById(R.id.count_reduce).performClick();
		assertTrue(texts(qq).contains("1"));
		// 55 increases from 1 would reach 56, but the count stops at 50, priced 50 × 2.0 = 100.0.
		for (int i = 0; i < 55; i++) {
			qq.findViewById(R.id.count_increase).performClick();
		}
		assertTrue(texts(qq).contains("50"));
		assertTrue(texts(qq).contains("合计：100.0元"));
		OrderDetailActivity order = submit(qq);
		// At a total of 100.0 the phone-bill method is hidden while the other three methods stay
		// visible.
		assertEquals(View.GONE, order.findViewById(R.id.huafubao_action).getVisibility());
		for (int method : new int[] { R.id.alipay_action, R.id.tencent_action, R.id.shenzhou_action }) {
			assertEquals(View.VISIBLE, order.findViewById(method).getVisibility());
		}
	}

	@Test
	public void everyPayMethodAnswersUnpaidAndTheOrderStays() throws Exception {
		ServiceList vips = serviceList(billingList(signIn()), R.id.buy_vip, "VIP会员 1个月");
		OrderDetailActivity order = submit(vips);
		// The order is never marked paid, so each method in METHODS reports failure and leaves the
		// order page open, which lets the loop try the next method on the same page.
		for (int method : METHODS) {
			assertEquals(View.VISIBLE, order.findViewById(method).getVisibility());
			assertEquals(string(R.string.result_pay_fail), pay(order, method));
			assertFalse(order.isFinishing());
		}
		// No payment went through, so the server still gives ME a serviceflag of 0.
		assertEquals(0, profile(ME, ME).getJSONObject("userInfo").getInt("serviceflag"));
	}

	@Test
	public void paidVipOrderGrantsVipAndLiftsTheLimits() throws Exception {
		signIn();
		SearchFormActivity form = launch(SearchFormActivity.class);
		// Without VIP the zodiac search shows the advanced-search prompt; answering no leads to
		// the billing list, which next returns.
		form.findViewById(R.id.action_zodiac).performClick();
		assertEquals(string(R.string.notify_vip_advanced_search), answer(R.id.no_btn));
		BillingList billing = (BillingList) next(form);
		ServiceList vips = serviceList(billing, R.id.buy_vip, "VIP会员 1个月");
		OrderDetailActivity order = submit(vips);
		server.markPaid(orderNum(order));
		// Paying by the tencent method after markPaid finishes both the order and the billing list
		// and starts the purchased services from the VIP list.
		assertEquals(string(R.string.result_pay_success), pay(order, R.id.tencent_action));
		assertTrue(order.isFinishing());
		assertTrue(billing.isFinishing());
		assertTrue(next(vips) instanceof ServicePaidList);
		assertEquals(255, profile(ME, ME).getJSONObject("userInfo").getInt("serviceflag"));

		// The local profile only changes through a sync, so the test waits until the stored
		// serviceflag matches the server's 255.
		SyncManager.getInstance().syncUserInfo(null);
		waitUntil(() -> UserInfoSettings.getIntInfoForCurrentUser("serviceflag", 0) == 255);
		// The latest dialog is kept so that clicking zodiac again can be shown to open no new
		// prompt, with the advanced filter visible instead.
		Dialog prompt = ShadowDialog.getLatestDialog();
		form = launch(SearchFormActivity.class);
		form.findViewById(R.id.action_zodiac).performClick();
		assertEquals(prompt, ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, form.findViewById(R.id.action_view_filter_normal_container).getVisibility());
	}

	@Test
	public void purchasedServicesShowTimeAndCountRows() throws Exception {
		MainTabActivity main = signIn();
		// Orders are made directly on the server, id 101 and "301*4", which the paid list shows as
		// four units, and both are marked paid before the screen opens.
		for (String ids : new String[] { "101", "301*4" }) {
			JSONObject order = post(ME, "order.do", "ids", ids).getJSONObject("results").getJSONObject("result");
			server.markPaid(order.getString("ordernum"));
		}
		BillingList billing = billingList(main);
		billing.findViewById(R.id.my_service).performClick();
		ServicePaidList paid = (ServicePaidList) next(billing);
		// The list loads asynchronously; the VIP row then shows its start and expiry times, while
		// the QQ row shows total, used and left counts of 4, 0 and 4.
		waitUntil(() -> texts(paid).contains("查看QQ"));
		List<String> texts = texts(paid);
		assertTrue(texts.contains("VIP会员"));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("开通时间：")));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("到期时间：")));
		assertTrue(texts.contains(string(R.string.service_count_all, 4)));
		assertTrue(texts.contains(string(R.string.service_count_used, 0)));
		assertTrue(texts.contains(string(R.string.service_count_left, 4)));
	}

	@Test
	public void backAsksBeforeLeavingAnOrderOrAPayPage() throws Exception {
		ServiceList vips = serviceList(billingList(signIn()), R.id.buy_vip, "VIP会员 1个月");
		OrderDetailActivity order = submit(vips);
		// Back on an order asks to cancel it; answering no keeps the order open.
		order.onBackPressed();
		assertEquals(string(R.string.confirm_cancel_order), answer(R.id.no_btn));
		assertFalse(order.isFinishing());

		// The shenzhou method starts a PayActivity, which awaitNext waits for; backing out and
		// answering no to the finish question ends in the pay-cancel toast.
		order.findViewById(R.id.shenzhou_action).performClick();
		PayActivity page = (PayActivity) awaitNext(order);
		page.onBackPressed();
		assertEquals(string(R.string.confirm_message_pay_finish), answer(R.id.no_btn));
		waitUntil(() -> string(R.string.result_pay_cancel).equals(ShadowToast.getTextOfLatestToast()));

		// Answering yes to the cancel question finishes the order, and nothing new is started from
		// the VIP list.
		order.onBackPressed();
		answer(R.id.yes_btn);
		assertTrue(order.isFinishing());
		assertNull(next(vips));
	}
}
