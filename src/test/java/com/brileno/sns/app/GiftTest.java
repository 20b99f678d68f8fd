/*
 * Drives the gift screens end to end against the test server: buying a gift from another user's
 * profile, the signed-in account's received and sent lists, and another user's received list.
 * Gifts are set up either through the UI, where the order screen is paid with the helpers of
 * PayTestCase, or directly by give, which posts the order and marks it paid on the server. Grids
 * fill asynchronously, so loadedGrid waits for a known first name before any row is tapped, and
 * openFirst reads the dialog that the tap leaves as the latest one.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.GridView;

import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.editor.RefreshGridView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Sending gifts, and the lists of gifts sent and received. */
public class GiftTest extends PayTestCase {

	/** A gift order made and paid by the buyer (the test pays it). */
	static void give(String from, String to, String giftid) throws Exception {
		// The order number lies two levels down the reply, under results and then result.
		JSONObject order = post(from, "order.do?applyPayGift", "giftid", giftid, "userid", to)
				.getJSONObject("results").getJSONObject("result");
		// Settling the order on the server here means no pay page has to be played.
		server.markPaid(order.getString("ordernum"));
		post(from, "gift.do?getSendGiftList"); // the buyer's app goes on to the sent list
	}

	static GridView loadedGrid(Activity screen, String firstName) {
		// The refresh container wraps the grid, and its inner GridView is the one whose adapter
		// rows are tapped.
		GridView grid = ((RefreshGridView) screen.findViewById(R.id.refresh_root)).getGridView();
		// Blocks until the adapter shows the expected text, so callers never tap a row of a grid
		// that is still empty.
		waitUntil(() -> texts(grid).contains(firstName));
		return grid;
	}

	/** Opens the dialog of the first gift of a grid; returns its texts. */
	static List<String> openFirst(GridView grid) {
		// clickRow builds row 0 from the adapter and fires the item click, and the dialog it shows
		// is read as the latest one right after.
		clickRow(grid, 0);
		return texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}



	@Test
	public void giftBoughtOnAProfileGoesToItsOwner() throws Exception {
		signIn();
		register("her", "她", 2);
		Activity profile = profileOf("her", "她");
		profile.findViewById(R.id.tab_gift).performClick();
		// The gift tab of another user's profile opens GiftCenter.
		GiftCenter center = (GiftCenter) next(profile);
		List<String> dialog = openFirst(loadedGrid(center, "玫瑰"));
		assertTrue(dialog.contains("玫瑰"));
		// Price and charm are compared through the formatted resource strings, so the first gift
		// must show 1.0 and 10 in those formats.
		assertTrue(dialog.contains(string(R.string.label_price, 1.0f)));
		assertTrue(dialog.contains(string(R.string.label_charm, 10)));
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_buy).performClick();
		OrderDetailActivity order = (OrderDetailActivity) awaitNext(center);
		assertTrue(texts(order).contains("玫瑰"));
		// The order is marked paid on the server before pay follows the pay page's result link,
		// and the toast must then read result_pay_success.
		server.markPaid(orderNum(order));
		assertEquals(string(R.string.result_pay_success), pay(order, R.id.shenzhou_action));
		// A successful payment finishes the shop and starts the sent list from it, where the
		// recipient's name 她 must appear.
		assertTrue(center.isFinishing());
		GiftList sent = (GiftList) next(center);
		loadedGrid(sent, "她");
		// Her profile as ME sees it: one 玫瑰 raises her meili to 10 and her gift count to 1.
		JSONObject her = profile(ME, "her");
		assertEquals(10, her.getJSONObject("userInfo").getInt("meili"));
		assertEquals(1, her.getJSONObject("giftdetail").getInt("count"));
	}

	@Test
	public void myGiftListsTellWhoGaveWhatAndWhen() throws Exception {
		MainTabActivity main = signIn();
		register("her", "她", 2);
		// Two gifts go opposite ways, so ME has one received entry (巧克力 from her) and one sent
		// entry (玫瑰 to her), as the later assertions expect.
		give("her", ME, "2");
		give(ME, "her", "1");
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted under id 4 before the received list opens, which opening the list
		// is expected to cancel.
		nm.notify(4, new Notification());
		Activity settings = settingsTab(main);
		settings.findViewById(R.id.gift_settings).performClick();
		GiftList received = (GiftList) next(settings);
		// On the own received list the send-gift button is invisible, unlike on another user's
		// list.
		assertEquals(View.INVISIBLE, received.findViewById(R.id.btn_send_gift).getVisibility());
		assertTrue(texts(received).contains(string(R.string.title_gift_received)));
		assertNull(shadowOf(nm).getNotification(4));
		// The dialog line starts with 来自, the giver's name and today's date in yyyy-MM-dd, so this
		// format must match the app's.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<String> dialog = openFirst(loadedGrid(received, "巧克力"));
		assertTrue(dialog.stream().anyMatch(t -> t.startsWith("来自她 " + today)));
		assertTrue(dialog.contains(string(R.string.label_charm, 20)));
		assertTrue(dialog.contains(string(R.string.btn_sendmsg)));
		// my profile lacks an avatar: the prompt to complete it stays with the list
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sendmsg).performClick();
		// answer reads the prompt's message and presses no, and the list must stay open
		// afterwards.
		assertEquals(string(R.string.confrim_set_userinfo), answer(R.id.no_btn));
		assertFalse(received.isFinishing());

		// Back closes the received list, and the sent list launched without extras must show the
		// sent title.
		received.findViewById(R.id.back_btn).performClick();
		GiftList sent = launch(GiftList.class);
		assertTrue(texts(sent).contains(string(R.string.title_gift_sent)));
		dialog = openFirst(loadedGrid(sent, "玫瑰"));
		// 送给 takes the place of 来自 on the sent side.
		assertTrue(dialog.stream().anyMatch(t -> t.startsWith("送给她 " + today)));
	}

	@Test
	public void anotherUsersGiftsLeadToTheGiverAndToGivingOneToo() throws Exception {
		signIn();
		register("her", "她", 2);
		register("him", "他", 1);
		// The gift goes between two other accounts, so ME views her list as a third party.
		give("him", "her", "3");
		Activity profile = profileOf("her", "她");
		// The profile's counter joins the label and the count with one space.
		assertTrue(texts(profile).contains(string(R.string.label_received_gifts) + " 1"));
		profile.findViewById(R.id.gift_settings).performClick();
		GiftList list = (GiftList) next(profile);
		List<String> dialog = openFirst(loadedGrid(list, "蛋糕"));
		assertTrue(dialog.contains(string(R.string.btn_view_userinfo)));
		// On another user's list the button with the same id reads btn_view_userinfo and opens the
		// giver's profile, which carries him as a UserInfo under user; the list finishes as it
		// leaves.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sendmsg).performClick();
		Activity giver = next(list);
		assertEquals("him", ((UserInfo) giver.getIntent().getSerializableExtra("user")).getUserId());
		assertTrue(list.isFinishing());

		// Relaunching with the old intent restores her list, where the send-gift button is visible
		// and hands her id to the shop under userid.
		list = launch(GiftList.class, list.getIntent());
		assertEquals(View.VISIBLE, list.findViewById(R.id.btn_send_gift).getVisibility());
		list.findViewById(R.id.btn_send_gift).performClick();
		Activity center = next(list);
		assertEquals("her", center.getIntent().getStringExtra("userid"));
		assertTrue(list.isFinishing());
	}
}
