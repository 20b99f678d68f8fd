package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

/** Helpers of the tests of chat, conversations, backgrounds, the sync and push (issue 7). */
public abstract class MessagesTestCase extends AppTestCase {
	protected static final String PEER = "peer-1";
	/** The handler of the sync service's thread, which runs its polls. */
	protected static Handler syncHandler() throws Exception {
		// The private field is read by reflection, and serve() makes sure the service exists
		// first.
		Field f = SyncService.class.getDeclaredField("syncHandler");
		f.setAccessible(true);
		return (Handler) f.get(serve());
	}

	/**
	 * PEER (小红) and ME with complete profiles and avatars (chat asks for them), the app signed in
	 * as ME with its sync service started and its first pass done.
	 */
	protected static MainTabActivity start() throws Exception {
		register(PEER, "小红", 0);
		complete(PEER);
		MainTabActivity main = signIn();
		complete(ME);
		serve();
		// These four values are expected to appear once the first sync pass has run.
		waitUntil(() -> SystemSettings.getSetting("content") != null
				&& SystemSettings.getSetting("background_interval") != null
				&& UserInfoSettings.getCurrentUserInfo("syntime") != null
				&& UserInfoSettings.getCurrentUserInfo("figureurl") != null);
		return main;
	}

	protected static void complete(String openid) throws Exception {
		// type=1 sets the avatar, and the set.do call fills the rest of the profile that chat asks
		// for.
		post(openid, "upload.do?save&type=1", "photoUrl", server.staticUrl("avatar_" + openid));
		post(openid, "set.do?saveUserInformation", "userInfo.nprovince", "11", "userInfo.ncity", "1101",
				"userInfo.height", "170", "userInfo.income_month", "2", "userInfo.education", "3", "userDetail.job",
				"1", "userDetail.blood", "1", "userDetail.zodiac", "1", "userDetail.shortnote", "你好");
	}

	/** The sync service, after every start that the app asked for has reached it. */
	protected static SyncService serve() throws Exception {
		for (Service service : startServices()) {
			if (service instanceof SyncService) {
				return (SyncService) service;
			}
		}
		throw new AssertionError("sync service not started");
	}

	/** Lets the sync service's next poll of msg.do?synMsgs run, and waits until it has planned the one after. */
	protected static void poll() throws Exception {
		Handler sync = syncHandler();
		// Waits until a poll with code 30 is queued.
		waitUntil(() -> sync.hasMessages(30));
		// Moves the scheduler clock 31 s on so the queued poll runs.
		runFor(31000);
		long now = SystemClock.uptimeMillis();
		// The old poll was due at or before now, so a pending code-30 message due later is the
		// next one.
		waitUntil(() -> sync.hasMessages(30) && shadowOf(sync.getLooper()).getNextScheduledTaskTime().toMillis() > now);
	}

	/** Gives the app's threads time to answer what it asked, for checking that nothing came of it. */
	protected static void quiet() throws InterruptedException {
		// Gives other threads real time, then 100 ms of the main looper for what they posted.
		Thread.sleep(500);
		runFor(100);
	}

	protected static JSONObject send(String from, String to, String content) throws Exception {
		// The recipient goes under senderid, and the posting account is the sender.
		return post(from, "msg.do?writeMsg", "senderid", to, "content", content, "reply", "0");
	}

	/** The messages msg.do?synMsgs gives an account after synTime (all when empty). */
	protected static List<JSONObject> synced(String openid, String synTime) throws Exception {
		List<JSONObject> out = new ArrayList<JSONObject>();
		// results.results holds groups, each with a contentlist, and these are flattened in order.
		JSONArray lists = post(openid, "msg.do?synMsgs", "synTime", synTime).getJSONObject("results").getJSONArray("results");
		for (int i = 0; i < lists.length(); i++) {
			JSONArray list = lists.getJSONObject(i).getJSONArray("contentlist");
			for (int k = 0; k < list.length(); k++) {
				out.add(list.getJSONObject(k));
			}
		}
		return out;
	}

	/** ME's local message rows, oldest first: "peer|mailbox|content|time (ms)". */
	protected static List<String> stored() {
		// Ordered by _id, so rows come in insertion order.
		Cursor c = ContentProvider.getInstance().query("message", null, "message_ownerid=?", new String[] { ME }, "_id");
		List<String> out = new ArrayList<String>();
		while (c.moveToNext()) {
			out.add(c.getString(c.getColumnIndex("msg_userid")) + "|" + c.getInt(c.getColumnIndex("msg_mailbox")) + "|"
					+ c.getString(c.getColumnIndex("msg_content")) + "|" + c.getLong(c.getColumnIndex("msg_time")));
		}
		// The cursor is closed here, so callers get only the strings.
		c.close();
		return out;
	}

	protected static ConversationActivity conversations(MainTabActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.btn_chat)).setChecked(true);
		return (ConversationActivity) tab(main);
	}

	/** Builds the activity the app started from this one, checking its class, and keeps its controller. */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The texts of each row of a list of messages or conversations, joined by "|" (none for the chat's placeholder). */
	protected static List<String> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		// Unwrapping drops the header views, so positions count only the adapter's own rows.
		if (a instanceof HeaderViewListAdapter) {
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		}
		List<String> out = new ArrayList<String>();
		// Stops at the first item that is not a Cursor, which leaves out the placeholder row.
		for (int i = 0; i < a.getCount() && a.getItem(i) instanceof Cursor; i++) {
			List<String> texts = texts(a.getView(i, null, list));
			texts.replaceAll(String::trim);
			out.add(String.join("|", texts));
		}
		return out;
	}

	protected static NotificationManager manager() {
		return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	protected static ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	/** "title|text" of a posted notification, or null. */
	protected static String notification(int id) {
		Notification n = notifications().getNotification(id);
		// A missing notification gives null. A missing title or text shows as "null" in the joined
		// string.
		return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|"
				+ n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	/** The intent a notification opens. */
	protected static Intent opens(int id) {
		// This is the saved intent of the PendingIntent. It throws if no notification has that id.
		return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
	}
}
