/*
 * Tests the app's sync and push handling against the test server: the first pass after start,
 * message sync, notification sound and vibration by settings, the poll interval by foreground
 * state, stopping on sign-out and on service stop, and each push message's effect. Server state is
 * seeded through post(...) and the local helpers gift and contents. The app is started with
 * start() and driven by poll(), serve() and push(...). Results are read from posted notifications,
 * stored settings and the local message store, mostly through waitUntil, since results arrive
 * after the calls that start them.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.bean.MessageBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class SyncTest extends MessagesTestCase {

	@Test
	public void firstPassBringsWhatHappenedWhileAwayAndItsNotificationsOpenTheirScreens() throws Exception {
		// Seeds everything the first pass should find, all before start(): mutual likes, ME's post
		// with PEER's comment, a gift, a visit to ME's profile and a message.
		register(ME, "我", 1);
		register(PEER, "小红", 0);
		post(PEER, "attention.do?add", "attentionId", ME);
		post(ME, "attention.do?add", "attentionId", PEER);
		post(ME, "activity.do?addActivity", "content", "今天天气很好");
		String activity = post(ME, "activity.do?userActivityJson").getJSONObject("results").getJSONArray("results")
				.getJSONObject(0).getString("activityid");
		post(PEER, "activity.do?addComment", "activityid", activity, "content", "是啊");
		gift(PEER, ME);
		profile(PEER, ME);
		send(PEER, ME, "你好");
		MainTabActivity main = start();

		// The five kinds land at notification slots 0 to 4 as asserted: message, like, mutual
		// like, comment and gift.
		waitUntil(() -> notifications().size() == 5);
		assertEquals("你有一条新消息|你好", notification(0));
		assertEquals("小红喜欢了你|小红", notification(1));
		assertEquals("你有一位新的相互喜欢的好友|小红", notification(2));
		assertEquals("小红评论了你的动态|今天天气很好", notification(3));
		assertEquals("小红送了你一件礼物|玫瑰", notification(4));
		assertEquals("我", UserInfoSettings.getCurrentUserInfo("nickname"));
		assertEquals(1, UserInfo.getNewFriendsCount(1));
		assertEquals(1, UserInfo.getNewFriendsCount(2));
		// The first pass also stores server settings: the greetings list, and the poll intervals
		// in seconds, 5 in front and 30 behind, which the interval test sees as 5000 and 30000 ms.
		assertTrue(SystemSettings.getSetting("content").startsWith("你好，很高兴认识你！,在干嘛呢？"));
		assertEquals("1", UserInfoSettings.getCurrentUserInfo("visitors"));
		assertTrue(LianaiApp.getInstance().isHasNewVisit());
		assertEquals("5", SystemSettings.getSetting("foreground_interval"));
		assertEquals("30", SystemSettings.getSetting("background_interval"));
		assertEquals(Collections.singletonList(PEER + "|0|你好"), contents());

		String[] actions = { "CHAT", "FRIEND_ATTI", "FRIEND_BOTHATT", "MYCOMMENT" };
		String[] tabs = { "tab_chat", "tab_friends", "tab_friends", "tab_piazza" };
		// Each of the first four notifications opens MainTabActivity with an action, and
		// delivering it must select the matching tab. mFriendsType follows the slot, except that
		// the comment one leaves it at 2, the value the mutual-like action set.
		for (int id = 0; id < 4; id++) {
			assertEquals("com.brileno.sns.app." + actions[id], opens(id).getAction());
			assertEquals(MainTabActivity.class, target(opens(id)));
			main.onNewIntent(opens(id)); // MainTabActivity is singleTask
			assertEquals(tabs[id], main.getTabHost().getCurrentTabTag());
			assertEquals(id == 3 ? 2 : id, main.mFriendsType);
		}
		// After the MYCOMMENT intent, loadUpdateAction names the my-comment list.
		assertEquals("activity.do?getMyCommentIList", main.loadUpdateAction());
		// The gift notification opens GiftList for ME.
		assertEquals(GiftList.class.getName(), opens(4).getComponent().getClassName());
		assertEquals(ME, opens(4).getStringExtra("userid"));
	}

	@Test
	public void synMsgsGivesOnlyWhatIsNewAndEachMessageIsStoredOnce() throws Exception {
		register(ME, "我", 1);
		register(PEER, "小红", 0);
		send(PEER, ME, "一");
		send(ME, PEER, "我发的"); // from another phone: not echoed back
		send(PEER, ME, "二");
		start();
		// Only PEER's two messages are stored; ME's own message sent through the server is not
		// brought back.
		assertEquals(Arrays.asList(PEER + "|0|一", PEER + "|0|二"), contents());
		poll();
		send(PEER, ME, "三");
		// Later polls add only the new third message, and a further poll with nothing new adds no
		// duplicate.
		poll();
		waitUntil(() -> contents().size() == 3);
		poll();
		quiet();
		assertEquals(Arrays.asList(PEER + "|0|一", PEER + "|0|二", PEER + "|0|三"), contents());
		// a message that comes without its time is kept at time 0
		assertEquals(0, new MessageInfo(new MessageBean(new JSONObject().put("senderid", PEER).put("content", "四")))
				.getSendTime());
	}

	@Test
	public void eachSyncNotifiesOnlyWhatIsNewWithTheSoundAndVibrationTheSettingsAllow() throws Exception {
		start();
		poll();
		quiet();
		// A fresh start with nothing on the server posts no notification.
		assertEquals(0, notifications().size());

		// ring is on and vibrate off by default
		send(PEER, ME, "一");
		poll();
		waitUntil(() -> notification(0) != null);
		Notification n = notifications().getNotification(0);
		// By default the message notification uses the system's default notification sound and no
		// vibration.
		assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI, n.sound);
		assertNull(n.vibrate);

		// new-message notifying off: still posted, silent
		SystemSettings.putSetting("nitify_new_message", 0);
		// Vibrate is switched on here, yet the notification must stay silent and without vibration
		// while new-message notifying is off. cancelAll empties slot 0 so that the wait sees the
		// new one.
		SystemSettings.putSetting("vibrate", 1);
		manager().cancelAll();
		send(PEER, ME, "二");
		poll();
		waitUntil(() -> notification(0) != null);
		assertEquals("你有一条新消息|二", notification(0));
		assertNull(notifications().getNotification(0).sound);
		assertNull(notifications().getNotification(0).vibrate);

		SystemSettings.putSetting("nitify_new_message", 1);
		send(PEER, ME, "三");
		poll();
		// Nothing is cancelled before this send, so the wait is for slot 0's text to change to the
		// third message. With vibrate still 1 its pattern has four entries.
		waitUntil(() -> notification(0).endsWith("三"));
		assertEquals(4, notifications().getNotification(0).vibrate.length);

		// nothing new, nothing posted
		manager().cancelAll();
		poll();
		quiet();
		assertEquals(0, notifications().size());
	}

	@Test
	public void pollIntervalIsTheServersFrontOneWhileTheAppIsInFrontElseTheBehindOne() throws Exception {
		start();
		SyncService sync = serve();
		// 30000 ms while no recent task of the app exists; 5000 once MainTabActivity is the base
		// of a recent task. Screen off brings back 30000 and screen on brings back 5000, each
		// after idling the looper to deliver the broadcast.
		assertEquals(30000, sync.getMsgSyncInterval());
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = new Intent().setComponent(new ComponentName(app(), MainTabActivity.class));
		ActivityManager am = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setRecentTasks(Collections.singletonList(task));
		assertEquals(5000, sync.getMsgSyncInterval());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30000, sync.getMsgSyncInterval());
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5000, sync.getMsgSyncInterval());
	}

	@Test
	public void signOutStopsPollingAndTakesTheNotificationsAway() throws Exception {
		register(ME, "我", 1);
		register(PEER, "小红", 0);
		gift(PEER, ME);
		send(PEER, ME, "你好");
		start();
		// Waits for the message in slot 0 and the gift in slot 4 before signing out.
		waitUntil(() -> notification(0) != null && notification(4) != null);
		TencentManager.getInstance().Logout();
		waitUntil(() -> notifications().size() == 0);
		send(PEER, ME, "还在吗");
		// 62 seconds is over twice the 30-second behind interval, yet only the first message may
		// be stored after sign-out.
		runFor(62000);
		quiet();
		assertEquals(1, contents().size());
	}

	@Test
	public void aStoppedSyncServiceEndsItsThread() throws Exception {
		start();
		// The sync handler's thread is taken before the stop; it must end within the 5-second
		// join.
		Thread thread = syncHandler().getLooper().getThread();
		stopServices();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void pushHandsOverItsIdsAndEachMessageStartsWhatItNames() throws Exception {
		start();
		// A bind push carries the channel and user ids. Afterwards requestAsync must add them to
		// the request bundle as channelid and bduserid.
		app().sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_RECEIVE).setPackage(app().getPackageName())
				.putExtra(FrontiaPushMessageReceiver.EXTRA_METHOD, FrontiaPushMessageReceiver.METHOD_BIND)
				.putExtra(FrontiaPushMessageReceiver.EXTRA_USER_ID, "u-7")
				.putExtra(FrontiaPushMessageReceiver.EXTRA_CHANNEL_ID, "c-7"));
		shadowOf(Looper.getMainLooper()).idle();
		Bundle request = new Bundle();
		ConnectionManager.getInstance().requestAsync("msg.do?getPullTimes", request, null);
		assertEquals("c-7 u-7", request.getString("channelid") + " " + request.getString("bduserid"));

		send(PEER, ME, "推送来的");
		push("message_new");
		waitUntil(() -> contents().size() == 1 && notification(0) != null);
		// The server saves a new face URL, and the userinfo_update push must refresh figureurl to
		// it.
		post(ME, "upload.do?save&type=1", "photoUrl", server.staticUrl("new_face"));
		push("userinfo_update");
		waitUntil(() -> server.staticUrl("new_face").equals(UserInfoSettings.getCurrentUserInfo("figureurl")));
		post(PEER, "attention.do?add", "attentionId", ME);
		push("attention_add");
		// attention_add must raise the new-friends count to 1 and post notification slot 1.
		waitUntil(() -> UserInfo.getNewFriendsCount(1) == 1 && notification(1) != null);

		for (String what : new String[] { "comment_new", "new_visit", "new_gift" }) {
			push(what);
			// Each push starts a service named NITFY_ plus the upper-cased name, with comment_new
			// renamed first: comment_new gives com.brileno.sns.app.NITFY_NEW_COMMENT.
			assertEquals("com.brileno.sns.app.NITFY_" + what.replace("comment_new", "new_comment").toUpperCase(),
					shadowOf(app()).getNextStartedService().getAction());
		}
		gift(PEER, ME);
		push("new_gift");
		// new_gift only starts a service; after serve() the gift notification in slot 4 appears.
		serve();
		waitUntil(() -> notification(4) != null);
		for (String what : new String[] { "all", "province", "city", "mine", "daily" }) {
			push("actvivity_new_" + what);
			// Each actvivity_new_ push broadcasts NITFY_ACTIVITY_ plus the upper-cased name, so
			// actvivity_new_city gives com.brileno.sns.app.NITFY_ACTIVITY_CITY.
			assertEquals("com.brileno.sns.app.NITFY_ACTIVITY_" + what.toUpperCase(), lastBroadcast());
		}
	}

	@Test
	public void pushMessagesAreIgnoredWhileSignedOut() throws Exception {
		start();
		TencentManager.getInstance().Logout();
		// The short clock run lets the sign-out settle before the message and the pushes arrive.
		runFor(100);
		send(PEER, ME, "你好");
		for (String what : new String[] { "message_new", "attention_add", "userinfo_update", "comment_new", "new_visit",
				"new_gift", "actvivity_new_all" }) {
			push(what);
		}
		quiet();
		assertNull(shadowOf(app()).getNextStartedService());
		// The last broadcast must still be the push intent, whose action starts with com.baidu, so
		// no NITFY_ broadcast went out; no service started and nothing was stored.
		assertTrue(lastBroadcast(), lastBroadcast().startsWith("com.baidu"));
		assertTrue(contents().isEmpty());
	}

	private static void push(String message) {
		// Delivers a message through the Frontia ACTION_MESSAGE broadcast and idles the main
		// looper, so the receiver has run when this returns.
		app().sendBroadcast(new Intent(FrontiaPushMessageReceiver.ACTION_MESSAGE).setPackage(app().getPackageName())
				.putExtra(FrontiaPushMessageReceiver.EXTRA_MESSAGE_STRING, message));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastBroadcast() {
		List<Intent> sent = shadowOf(app()).getBroadcastIntents();
		// The action of the last broadcast sent; an IndexOutOfBoundsException if none was sent.
		return sent.get(sent.size() - 1).getAction();
	}

	/** PEER gives ME a rose: the order paid, then granted at the payer's next request. */
	private static void gift(String from, String to) throws Exception {
		// The order number comes from results.result of the apply reply and is marked paid on the
		// server.
		JSONObject order = post(from, "order.do?applyPayGift", "giftid", "1", "userid", to).getJSONObject("results")
				.getJSONObject("result");
		server.markPaid(order.getString("ordernum"));
		post(from, "gift.do?getSendGiftList");
	}

	/** ME's local messages: "peer|mailbox|content". */
	private static List<String> contents() {
		List<String> out = stored();
		// stored() rows carry one more '|' field after the content; cutting at the last '|' drops
		// only that field, so a content holding '|' stays whole.
		out.replaceAll(s -> s.substring(0, s.lastIndexOf('|')));
		return out;
	}
}
