/*
 * Keeps the signed-in user's data fresh in the background and turns server replies and in-app
 * broadcasts into status-bar notifications. Start intents trigger one-shot fetches of comments,
 * visitors and gifts, or, for the start-sync action, a full round plus two repeating loops on a
 * private HandlerThread. One loop syncs messages and reschedules itself at a delay chosen by
 * foreground state; the other re-reads the pull intervals every hour. Every network reply comes
 * back as a Message on that thread, is parsed into a bean, stored in settings and may raise a
 * notification through makeNotification and sendNotification. Losing the Tencent session stops
 * both loops and cancels all five notification ids.
 */
package com.brileno.sns.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;

import com.baidu.android.pushservice.PushManager;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.bean.ActivityCommentBean;
import com.brileno.sns.app.http.bean.GiftRelationBean;
import com.brileno.sns.app.http.bean.IntervalBean;
import com.brileno.sns.app.http.bean.JSONBean;
import com.brileno.sns.app.http.bean.VisitorCntBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.SyncManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;

import java.util.List;

import org.json.JSONObject;

/**
 * Works only as a started service, since onBind returns null; work arrives through onStartCommand
 * intents and the registered broadcast receiver.
 */
public class SyncService extends Service {
	/**
	 * Codes 1 to 6 answer one-shot requests or state changes; 30/31 and 40/41 each pair a loop
	 * tick with its completion, and the completion queues the next tick.
	 */
	private static final int EVENT_TENCENT_STATE = 1;

	private static final int EVENT_REQUEST_MSGCONTENT_DONE = 2;

	private static final int EVENT_REQUEST_COMMENT_DONE = 3;

	private static final int EVENT_REQUEST_NEW_VISITOR_DONE = 4;

	private static final int EVENT_SYNC_FRIENDS = 5;

	private static final int EVENT_REQUEST_GIFT_DONE = 6;

	private static final int EVENT_SYNC_MESSAGE = 30;

	private static final int EVENT_SYNC_MESSAGE_DONE = 31;

	private static final int EVENT_SYNC_INTERVAL = 40;

	private static final int EVENT_SYNC_INTERVAL_DONE = 41;

	/**
	 * One id per kind, so a newer notification of a kind replaces the older one and each kind can
	 * be cancelled on its own.
	 */
	public static final int NOTIFICATION_NEW_MSG = 0;

	public static final int NOTIFICATION_NEW_FRIEND_ATTI = 1;

	public static final int NOTIFICATION_NEW_FRIEND_BOTHATT = 2;

	public static final int NOTIFICATION_NEW_COMMENT = 3;

	public static final int NOTIFICATION_NEW_GIFT = 4;

	/**
	 * Bound to the looper of the syncservice thread, so every reply parser and loop tick below
	 * runs off the main thread.
	 */
	private Handler syncHandler;

	@Override
	public void onCreate() {
		super.onCreate();

		mSyncManager = SyncManager.getInstance();
		mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Registered here and unregistered in onDestroy; screen events feed screenLocked, which
		// getMsgSyncInterval reads.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction("com.brileno.sns.app.NEWS_CHANGED");
		filter.addAction("com.brileno.sns.app.FRIENDS_CHANGED");
		filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		registerReceiver(mBroadcastReceiver, filter);

		// The thread must be started before getLooper is called, or there is no looper to bind the
		// handler to.
		HandlerThread syncThread = new HandlerThread("syncservice");
		syncThread.start();
		syncHandler = new Handler(syncThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case EVENT_TENCENT_STATE:
					// Acts only when the session is lost; a session becoming valid does not
					// restart syncing, which waits for the next start-sync intent.
					if (!TencentManager.getInstance().isSessionValid()) {
						stopSync();

						mNotificationManager.cancel(NOTIFICATION_NEW_MSG);
						mNotificationManager
								.cancel(NOTIFICATION_NEW_FRIEND_ATTI);
						mNotificationManager
								.cancel(NOTIFICATION_NEW_FRIEND_BOTHATT);
						mNotificationManager.cancel(NOTIFICATION_NEW_COMMENT);
						mNotificationManager.cancel(NOTIFICATION_NEW_GIFT);

						LianaiApp.getInstance().notifyNewVisitState(false);
					}
					break;
				case EVENT_SYNC_FRIENDS: {
					// The completion carries the type just synced, and the next type is requested
					// until 3 is reached; for example, after type 1 completes, type 2 is
					// requested, and after type 2 completes, 3 is computed and the chain ends.
					int friendType = ((Integer) msg.obj).intValue();
					friendType++;
					if (friendType < 3) {
						syncFriends(friendType);
					}
				}
					break;
				case EVENT_REQUEST_MSGCONTENT_DONE: {
					onMessageContentGot((AsyncResult) msg.obj);
				}
					break;
				case EVENT_REQUEST_COMMENT_DONE: {
					onLatestCommentGot((AsyncResult) msg.obj);
				}
					break;
				case EVENT_REQUEST_GIFT_DONE: {
					onLatestGiftGot((AsyncResult) msg.obj);
				}
					break;
				case EVENT_REQUEST_NEW_VISITOR_DONE: {
					onNewVisitorsGot((AsyncResult) msg.obj);
				}
					break;
				case EVENT_SYNC_MESSAGE: {
					// With no valid session no request is sent, so no DONE arrives and the loop
					// stops until startSync queues a tick again.
					if (TencentManager.getInstance().isSessionValid()) {
						mSyncManager.syncMessages(syncHandler
								.obtainMessage(EVENT_SYNC_MESSAGE_DONE));
					}
				}
					break;
				case EVENT_SYNC_MESSAGE_DONE: {
					// The check keeps at most one pending tick, since startSync may already have
					// queued one while this request was in flight.
					if (!hasMessages(EVENT_SYNC_MESSAGE)) {
						sendEmptyMessageDelayed(EVENT_SYNC_MESSAGE,
								getMsgSyncInterval());
					}
				}
					break;
				case EVENT_SYNC_INTERVAL: {
					if (TencentManager.getInstance().isSessionValid()) {
						// Asks the server for the foreground and background pull intervals that
						// getMsgSyncInterval later reads.
						ConnectionManager.getInstance()
								.requestAsync(
										"msg.do?getPullTimes",
										new Bundle(),
										syncHandler
												.obtainMessage(EVENT_SYNC_INTERVAL_DONE));
					}
				}
					break;
				case EVENT_SYNC_INTERVAL_DONE: {
					onIntervalGot((AsyncResult) msg.obj);

					if (!hasMessages(EVENT_SYNC_INTERVAL)) {
						// 3600000 ms is one hour between interval refreshes.
						sendEmptyMessageDelayed(EVENT_SYNC_INTERVAL,
								3600000L);
					}
				}
					break;
				}
			}
		};

		// Starts Baidu push with the api_key meta-data value; the receiver repeats this when
		// connectivity returns.
		PushManager.startWork(this, 0,
				Utils.getMetaValue(this, "api_key"));
		// Session changes arrive on syncHandler as EVENT_TENCENT_STATE.
		TencentManager.getInstance().registerForTencentState(syncHandler,
				EVENT_TENCENT_STATE, null);
	}

	/**
	 * Stores the total visitor count under "visitors" and raises the new-visit flag only when the
	 * new count is above zero; any parse error is swallowed and nothing changes.
	 */
	protected void onNewVisitorsGot(AsyncResult result) {
		if (LianaiApp.getInstance().checkResponse(result, false)) {
			JSONObject jsResult = LianaiApp.getInstance().handleResponse(result);
			if (jsResult != null) {
				try {
					VisitorCntBean visitStat = new VisitorCntBean(jsResult.getJSONObject("result"));
					UserInfoSettings.setCurrentUserInfo("visitors", visitStat.getAllCount());
					LianaiApp.getInstance().notifyNewVisitState(visitStat.getNewCount() > 0);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Notifies and broadcasts first, then saves the reply's syntime; if reading syntime throws,
	 * the notification is already shown but the stored time is not advanced, so the next request
	 * asks from the old time again.
	 */
	protected void onLatestCommentGot(AsyncResult result) {
		if (LianaiApp.getInstance().checkResponse(result, false)) {
			JSONObject jsResult = LianaiApp.getInstance().handleResponse(result);
			if (jsResult != null) {
				try {
					ActivityCommentBean comment = new ActivityCommentBean(jsResult.getJSONObject("result"));
					notifyComment(comment);
					sendBroadcast(new Intent("com.brileno.sns.app.NITFY_NEW_COMMENT"));
					UserInfoSettings.setCurrentUserInfo("comment_syntime", jsResult.getLong("syntime"));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Same order as comments: notify, broadcast, then advance gift_syntime, with any exception
	 * discarded.
	 */
	protected void onLatestGiftGot(AsyncResult result) {
		if (LianaiApp.getInstance().checkResponse(result, false)) {
			JSONObject jsResult = LianaiApp.getInstance().handleResponse(result);
			if (jsResult != null) {
				try {
					GiftRelationBean gift = new GiftRelationBean(jsResult.getJSONObject("result"));
					notifyGift(gift);
					sendBroadcast(new Intent("com.brileno.sns.app.NITFY_NEW_GIFT"));
					UserInfoSettings.setCurrentUserInfo("gift_syntime", jsResult.getLong("syntime"));
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The avatar loads asynchronously and the notification is built in the callback;
	 * makeNotification falls back to the default avatar if the bytes are null.
	 */
	private void notifyGift(final GiftRelationBean gift) {
		new IconLoader(gift.getUrl()) {
			@Override
			public void onLoaded(byte[] data) {
				String title = getString(R.string.notification_title_new_gift, gift.getSenderName());
				Notification mNotification = makeNotification(title, gift.getName(), null, data);
				Intent intent = new Intent(SyncService.this, GiftList.class);
				// Passes the user's own open ID so the gift list opens on their own gifts.
				intent.putExtra("userid", TencentManager.getInstance().getOpenID());
				sendNotification(NOTIFICATION_NEW_GIFT, mNotification, intent);
			}
		}.load();
	}

	private void notifyComment(final ActivityCommentBean comment) {
		new IconLoader(comment.getOwner().getAvatarUrl()) {
			@Override
			public void onLoaded(byte[] data) {
				String title;
				String content;
				// A top comment shows its bottom content; reply and plain comment cases show the
				// top content and differ only in title.
				if (comment.isTop()) {
					title = getString(R.string.notification_title_new_top,
							comment.getOwner().getNickName());
					content = comment.getBottomContent();
				} else if (comment.isAct()) {
					title = getString(R.string.notification_title_new_reply,
							comment.getOwner().getNickName());
					content = comment.getTopContent();
				} else {
					title = getString(R.string.notification_title_new_comment,
							comment.getOwner().getNickName());
					content = comment.getTopContent();
				}

				// The HTML is parsed first, then expression markup is converted over the resulting
				// text.
				Spanned contentSpanned = ExpressionUtil.getExpressionString(
						SyncService.this, Html.fromHtml(content));

				Notification mNotification = makeNotification(title, contentSpanned,
						comment.getOwner().getNickName(), data);
				Intent intent = new Intent("com.brileno.sns.app.MYCOMMENT");
				sendNotification(NOTIFICATION_NEW_COMMENT, mNotification, intent);
			}
		}.load();
	}

	/**
	 * Sends the stored comment_syntime so the server can return only comments after it; the reply
	 * lands in onLatestCommentGot.
	 */
	protected void syncNewComment() {
		if (TencentManager.getInstance().isSessionValid()) {
			Bundle parameters = new Bundle();
			parameters.putString("synTime",
					UserInfoSettings.getCurrentUserInfo(
							"comment_syntime"));
			ConnectionManager.getInstance().requestAsync(
					"activity.do?getCommentINew", parameters,
					syncHandler.obtainMessage(EVENT_REQUEST_COMMENT_DONE));
		}
	}

	/**
	 * Mirrors syncNewComment using gift_syntime, with the reply handled by onLatestGiftGot.
	 */
	protected void syncNewGift() {
		if (TencentManager.getInstance().isSessionValid()) {
			Bundle parameters = new Bundle();
			parameters.putString("synTime",
					UserInfoSettings.getCurrentUserInfo(
							"gift_syntime"));
			ConnectionManager.getInstance().requestAsync(
					"gift.do?getNewGift", parameters,
					syncHandler.obtainMessage(EVENT_REQUEST_GIFT_DONE));
		}
	}

	/**
	 * The reply's contents are stored under the "content" setting by onMessageContentGot.
	 */
	protected void syncMessageContents() {
		if (TencentManager.getInstance().isSessionValid()) {
			ConnectionManager.getInstance().requestAsync(
					"msg.do?contents", new Bundle(),
					syncHandler.obtainMessage(EVENT_REQUEST_MSGCONTENT_DONE));
		}
	}

	/**
	 * The type rides as the completion's obj, which drives the chain in the EVENT_SYNC_FRIENDS
	 * case.
	 */
	protected void syncFriends(int type) {
		if (TencentManager.getInstance().isSessionValid()) {
			mSyncManager.syncFriends(type, syncHandler.obtainMessage(
					EVENT_SYNC_FRIENDS, type));
		}
	}

	/**
	 * No completion Message is passed, so nothing here waits on this result.
	 */
	protected void syncUserInfo() {
		if (TencentManager.getInstance().isSessionValid()) {
			SyncManager.getInstance().syncUserInfo(null);
		}
	}

	protected void syncNewVisitors() {
		if (TencentManager.getInstance().isSessionValid()) {
			ConnectionManager.getInstance().requestAsync(
					"look.do?lookiCount", new Bundle(),
					syncHandler.obtainMessage(EVENT_REQUEST_NEW_VISITOR_DONE));
		}
	}

	/**
	 * A parse failure leaves content null, and the stored "content" setting keeps its previous
	 * value.
	 */
	protected void onMessageContentGot(AsyncResult result) {
		if (LianaiApp.getInstance().checkResponse(result, false)) {
			JSONObject jsResult = LianaiApp.getInstance().handleResponse(result);
			if (jsResult != null) {
				String content = null;
				try {
					content = new JSONBean(jsResult.getJSONObject("result")).getStringForArray("contents");
				} catch (Exception e) {
				}
				if (content != null) {
					SystemSettings
							.putSetting("content", content);
				}
			}
		}
	}

	/**
	 * Each interval is written only when present, so a reply may update one without clearing the
	 * other; any failure is swallowed and the old values stay.
	 */
	private void onIntervalGot(AsyncResult result) {
		try {
			if (LianaiApp.getInstance().checkResponse(result, false)) {
				JSONObject jsResult = LianaiApp.getInstance().handleResponse(result);
				if (jsResult != null) {
					IntervalBean interval = new IntervalBean(jsResult.getJSONObject("result"));
					if (interval.getForegroundInterval() != null) {
						SystemSettings.putSetting("foreground_interval", interval.getForegroundInterval());
					}

					if (interval.getBackgroundInterval() != null) {
						SystemSettings.putSetting("background_interval", interval.getBackgroundInterval());
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Needs both a message and a positive count; a missing sender only logs a warning, so no
	 * message notification is shown.
	 */
	protected void updateNewMsgNotification(int newCount, MessageInfo newMsg,
			UserInfo sender) {
		if (newMsg != null && newCount > 0) {
			if (sender != null) {
				updateNewMsgNotification(sender, newMsg, newCount);
			} else {
				Utils.logw("can not load sender for " + Utils.print(newMsg));
			}
		}
	}

	/**
	 * The title doubles as the ticker; info is optional and the large icon is scaled to
	 * HEAD_ICON_SIZE from the loaded bytes or a default drawable.
	 */
	private Notification makeNotification(CharSequence title,
			CharSequence text, CharSequence info, byte[] icon) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setContentTitle(title)
				.setContentText(text);

		if (info != null) {
			builder.setContentInfo(info);
		}

		if (icon != null) {
			builder.setLargeIcon(BitmapUtils.decodeByteArray(icon, BitmapUtils.HEAD_ICON_SIZE));
		} else {
			builder.setLargeIcon(BitmapUtils.decodeResource(this,
					R.drawable.morentouxiang, BitmapUtils.HEAD_ICON_SIZE));
		}

		Notification notification = builder.build();
		// The small icon is set on the built object rather than through the builder.
		notification.icon = R.drawable.icon;
		return notification;
	}

	/**
	 * Acts only for a newly added user with a positive count; any type other than the two handled
	 * throws, and since the receiver calls this, an unexpected friend_type extra throws from
	 * onReceive.
	 */
	protected void updateNewUserNotification(final int newCount,
			final UserInfo userInfo, final int type) {
		if (userInfo != null && userInfo.isNewAdd(type) && newCount > 0) {
			switch (type) {
			case UserInfoSettings.TYPE_FRIEND_ATTENTION_I:
				new IconLoader(userInfo.getAvatarUrl()) {
					@Override
					public void onLoaded(byte[] data) {
						String title;
						// A count of 1 uses the singular title; larger counts use the plural
						// title, which also takes the count.
						if (newCount == 1) {
							title = getString(
									R.string.notification_title_new_friend_atti,
									userInfo.getNickName());
						} else {
							title = getString(
									R.string.notification_title_new_friends_atti,
									userInfo.getNickName(), newCount);
						}
						Notification notification = makeNotification(title,
								userInfo.getNickName(),
								userInfo.getAge() > 0 ? getString(
										R.string.age_text, userInfo.getAge())
										: null, data);
						// Rechecked after the icon loads, so a user no longer marked new by then
						// gets no notification.
						if (userInfo.isNewAdd(UserInfoSettings.TYPE_FRIEND_ATTENTION_I)) {
							sendNotification(
									NOTIFICATION_NEW_FRIEND_ATTI,
									notification,
									new Intent(
											"com.brileno.sns.app.FRIEND_ATTI"));
						}
					}
				}.load();
				break;
			case UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION:
				new IconLoader(userInfo.getAvatarUrl()) {
					@Override
					public void onLoaded(byte[] data) {
						String title;
						if (newCount == 1) {
							title = getString(
									R.string.notification_title_new_friend_bothatt);
						} else {
							title = getString(
									R.string.notification_title_new_friends_bothatt,
									newCount);
						}

						Notification notification = makeNotification(title,
								userInfo.getNickName(),
								userInfo.getAge() > 0 ? getString(
										R.string.age_text, userInfo.getAge())
										: null, data);
						if (userInfo.isNewAdd(UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION)) {
							sendNotification(
									NOTIFICATION_NEW_FRIEND_BOTHATT,
									notification,
									new Intent(
											"com.brileno.sns.app.FRIEND_BOTHATT"));
						}
					}
				}.load();
				break;
			default:
				throw new RuntimeException("unknown new friend type " + type);
			}
		}
	}

	/**
	 * The content is converted before the icon loads; a count of 1 picks the singular title,
	 * otherwise the plural one with the count.
	 */
	protected void updateNewMsgNotification(final UserInfo sender,
			MessageInfo newMsg, final int count) {
		final Spanned contentSpanned = ExpressionUtil.getExpressionString(this,
				Html.fromHtml(newMsg.getContent()));
		new IconLoader(sender.getAvatarUrl()) {
			@Override
			public void onLoaded(byte[] data) {
				String title;
				if (count == 1) {
					title = getString(R.string.notification_title_new_msg);
				} else {
					title = getString(R.string.notification_title_new_msgs,
							count);
				}

				Notification mNotification = makeNotification(title,
						contentSpanned, sender.getNickName(), data);
				Intent intent = new Intent("com.brileno.sns.app.CHAT");
				sendNotification(NOTIFICATION_NEW_MSG, mNotification, intent);
			}
		}.load();
	}

	/**
	 * The push flag only decides sound and vibration; the notification itself is always posted,
	 * and comment and gift ids keep push true.
	 */
	private void sendNotification(int id, Notification n, Intent intent) {
		boolean push = true;
		switch (id) {
		case NOTIFICATION_NEW_MSG:
			push = SystemSettings.getBooleanSetting(
					"nitify_new_message", false);
			break;
		case NOTIFICATION_NEW_FRIEND_ATTI:
		case NOTIFICATION_NEW_FRIEND_BOTHATT:
			push = SystemSettings.getBooleanSetting(
					"nitify_new_friend", false);
			break;
		}

		// With request code 0 and FLAG_UPDATE_CURRENT, a matching existing PendingIntent gets its
		// extras replaced, such as the gift list's userid.
		n.contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (push) {
			if (SystemSettings.getBooleanSetting("ring",
					false)) {
				n.sound = Settings.System.DEFAULT_NOTIFICATION_URI;
			}
			if (SystemSettings.getBooleanSetting("vibrate",
					false)) {
				// Pattern: wait 0 ms, vibrate 100, pause 200, vibrate 300.
				n.vibrate = new long[] { 0, 100, 200, 300 };
			}
		}

		mNotificationManager.notify(id, n);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or any other action does nothing besides the default return.
		if (intent != null && "com.brileno.sns.app.NITFY_NEW_COMMENT".equals(intent.getAction())) {
			syncNewComment();
		} else if (intent != null && "com.brileno.sns.app.NITFY_NEW_VISIT".equals(intent.getAction())) {
			syncNewVisitors();
		} else if (intent != null && "com.brileno.sns.app.NITFY_NEW_GIFT".equals(intent.getAction())) {
			syncNewGift();
		} else if (intent != null && "com.brileno.sns.app.START_SYNC".equals(intent.getAction())) {
			// Repeated start-sync intents resend every one-shot request, but startSync never
			// queues a second loop tick.
			syncUserInfo();
			syncFriends(UserInfoSettings.TYPE_FRIEND_I_ATTENTION);
			syncMessageContents();
			syncNewComment();
			syncNewVisitors();
			syncNewGift();
			startSync();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The hasMessages guards keep one pending tick per loop, so both loops can be started more
	 * than once without being doubled.
	 */
	private void startSync() {
		if (!syncHandler.hasMessages(EVENT_SYNC_MESSAGE)) {
			syncHandler.sendEmptyMessage(EVENT_SYNC_MESSAGE);
		}

		if (!syncHandler.hasMessages(EVENT_SYNC_INTERVAL)) {
			syncHandler.sendEmptyMessage(EVENT_SYNC_INTERVAL);
		}
	}

	/**
	 * A reply already in flight still queues one message tick, which then finds the session
	 * invalid and ends the loop.
	 */
	private void stopSync() {
		syncHandler.removeMessages(EVENT_SYNC_MESSAGE);
		syncHandler.removeMessages(EVENT_SYNC_INTERVAL);
	}

	/**
	 * Settings hold seconds; the default 10 becomes 10000 ms, and a stored 5 gives 5000 ms.
	 */
	protected long getMsgSyncInterval() {
		if (isTopTask()) {
			return 1000 * SystemSettings.getIntSetting("foreground_interval", 10);
		} else {
			return 1000 * SystemSettings.getIntSetting("background_interval", 10);
		}
	}

	/**
	 * A screen turned off always counts as background; otherwise the app is in front when the most
	 * recent task's base intent belongs to this package.
	 */
	private boolean isTopTask() {
		boolean bFront = false;
		if (screenLocked) {
			bFront = false;
		} else {
			List<ActivityManager.RecentTaskInfo> appTask = mActivityManager.getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);
			if (appTask != null && !appTask.isEmpty()) {
				ActivityManager.RecentTaskInfo taskInfo = appTask.get(0);
				if (taskInfo.baseIntent.getComponent().getPackageName().equals(getPackageName())) {
					bFront = true;
				}
			}
		}
		return bFront;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Written by the receiver and read by isTopTask on the sync thread; it starts false.
	 */
	private boolean screenLocked = false;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				screenLocked = false;
			} else if (Intent.ACTION_SCREEN_OFF
					.equals(intent.getAction())) {
				screenLocked = true;
			} else if ("com.brileno.sns.app.NEWS_CHANGED".equals(intent
					.getAction())) {
				// A zero new-message count cancels the message notification instead of updating
				// it.
				if (MessageInfo.getNewMsgCount() > 0) {
					updateNewMsgNotification(
							intent.getIntExtra("new_count", 0),
							(MessageInfo) intent.getSerializableExtra("message"),
							(UserInfo) intent.getSerializableExtra("user"));
				} else {
					mNotificationManager.cancel(NOTIFICATION_NEW_MSG);
				}
			} else if ("com.brileno.sns.app.FRIENDS_CHANGED".equals(intent.getAction())) {
				UserInfo userInfo = (UserInfo) intent.getSerializableExtra("user");
				int newCount = intent.getIntExtra("new_count", 0);
				// Missing extras default to a count of 0 and friend type 1.
				int friendType = intent.getIntExtra("friend_type", 1);

				updateNewUserNotification(newCount, userInfo, friendType);

				// Each friend notification is cleared once no new friends of its type remain.
				if (UserInfo.getNewFriendsCount(UserInfoSettings.TYPE_FRIEND_ATTENTION_I) == 0) {
					mNotificationManager.cancel(NOTIFICATION_NEW_FRIEND_ATTI);
				}
				if (UserInfo.getNewFriendsCount(UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION) == 0) {
					mNotificationManager.cancel(NOTIFICATION_NEW_FRIEND_BOTHATT);
				}
			} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())
					&& Utils.currentNetworkType(context) != -1) {
				PushManager.startWork(context, 0, Utils.getMetaValue(context, "api_key"));
			}
		}
	};

	private NotificationManager mNotificationManager;

	private ActivityManager mActivityManager;

	private SyncManager mSyncManager;

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregistering before quitting the looper stops new state messages from targeting a dead
		// thread.
		TencentManager.getInstance().unregisterForTencentState(syncHandler);
		unregisterReceiver(mBroadcastReceiver);
		syncHandler.getLooper().quit(); // drops the pending syncs too
	}
}
