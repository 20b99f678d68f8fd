/*
 * Drives the recommend tab's card stack, where choose_yes likes a card, choose_no skips it and
 * action_info opens its profile, against the test server. recommend signs in and waits until the
 * first card shows the expected nickname. viewedToday writes the day's card counter straight into
 * the current user's settings, so the daily limits of 26 cards, or 52 for a VIP, are reached
 * without going through that many cards. The last test fills the friend list to 100 to reach the
 * like limit, which only the VIP service lifts.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.mgr.SyncManager;

import org.junit.Test;

public class RecommendTest extends SocialCase {

	private static RecommendActivity recommend(String first) throws Exception {
		RecommendActivity rec = (RecommendActivity) tab(signIn());
		waitUntil(() -> first.equals(text(rec, R.id.name)));
		return rec;
	}

	private static void viewedToday(int count) {
		UserInfoSettings.setCurrentUserInfo(UserInfoSettings.CACHE_DAILY_COUNT_RECOMMENDS, count);
	}

	private static void click(RecommendActivity rec, int id) {
		rec.findViewById(id).performClick();
	}

	@Test
	public void cardsOfOtherAccountsAreLikedSkippedOrOpened() throws Exception {
		register("b", "小红", 0);
		register("c", "小兰", 0);
		// d is liked and e blacklisted before sign-in, and the test expects the next card after b
		// to be c, so neither comes up in between.
		register("d", "已喜欢", 0);
		register("e", "黑名单", 0);
		register(ME, "我", 1);
		post(ME, "attention.do?add", "attentionId", "d");
		post(ME, "set.do?addBlack", "blackids", "e");
		RecommendActivity rec = recommend("小红");
		assertEquals(View.VISIBLE, rec.findViewById(R.id.tip).getVisibility()); // no avatar yet
		// on mobile data the second load asks first; going on sends it, and a like still goes out meanwhile
		assertEquals(s(R.string.toast_prefer_wifi), dialogText());
		press(R.id.no_btn);
		click(rec, R.id.choose_yes);
		waitUntil(() -> "小兰".equals(text(rec, R.id.name)));
		assertTrue(likes(ME, "b"));
		// The like is on the server and in the app's local record alike.
		assertTrue(new UserInfo("b").isFriend(0));

		click(rec, R.id.action_info);
		// The profile is started through the tab host, the recommend screen's parent.
		Intent info = started(rec.getParent());
		assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
		assertEquals("c", ((UserInfo) info.getSerializableExtra("user")).getUserId());
		// Skipping the last card leaves no card, so the refresh panel shows and no like goes out
		// for c.
		click(rec, R.id.choose_no);
		assertEquals(View.VISIBLE, rec.findViewById(R.id.refresh_pannel).getVisibility());
		assertFalse(likes(ME, "c"));
		// Two cards were acted on, b liked and c skipped, so the day's counter reads 2.
		assertEquals(2, UserInfoSettings.getIntInfoForCurrentUser(UserInfoSettings.CACHE_DAILY_COUNT_RECOMMENDS, 0));
	}

	@Test
	public void aDayShowsTwentySixCardsOrFiftyTwoToAVip() throws Exception {
		register("b", "小红", 0);
		register("c", "小兰", 0);
		register("d", "小芳", 0);
		RecommendActivity rec = recommend("小红");
		// At 25 the first skip still shows c, the 26th card; the second hits the limit, so the
		// dialog shows and c stays.
		viewedToday(25);
		click(rec, R.id.choose_no);
		click(rec, R.id.choose_no);
		assertEquals(s(R.string.dialog_recommend_limited, 26, 52), dialogText());
		assertEquals("小兰", text(rec, R.id.name));
		// Yes in the limit dialog offers the VIP purchase list.
		press(R.id.yes_btn);
		assertEquals(BillingList.class.getName(), startedClass(rec.getParent()));

		becomeVip();
		click(rec, R.id.choose_no);
		assertEquals("小芳", text(rec, R.id.name));
		// At 52 even a VIP is stopped; the like is not sent and OK opens the search screen
		// instead.
		viewedToday(52);
		click(rec, R.id.choose_yes);
		assertEquals(s(R.string.dialog_recommend_limited_vip, 52), dialogText());
		press(R.id.ok_btn);
		assertEquals(FilterActivity.class.getName(), startedClass(rec.getParent()));
		assertFalse(likes(ME, "d"));
	}

	@Test
	public void aHundredLikesNeedTheVipServiceForMore() throws Exception {
		register(ME, "我", 1);
		for (int i = 0; i < 100; i++) {
			register("f" + i, "朋友" + i, 0);
			post(ME, "attention.do?add", "attentionId", "f" + i);
		}
		register("z", "小红", 0);
		RecommendActivity rec = recommend("小红");
		// The friend sync lets the app know of the 100 likes before the next one is tried.
		sync(m -> SyncManager.getInstance().syncFriends(0, m));
		assertEquals(100, UserInfo.getFriendsCount(0));
		click(rec, R.id.choose_yes);
		assertEquals(s(R.string.notify_vip_friends_limited, 100, 200), dialogText());
		// The server refuses a 101st like on its own, not only the app's dialog.
		assertFalse(post(ME, "attention.do?add", "attentionId", "z").getBoolean("success"));

		becomeVip();
		click(rec, R.id.choose_yes);
		waitUntil(() -> likes(ME, "z"));
	}
}
