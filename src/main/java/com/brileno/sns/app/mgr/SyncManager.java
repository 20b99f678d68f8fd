/*
 * Runs background syncs of the signed-in user's messages, profile and three friend lists on one
 * shared HandlerThread looper, then writes the results to local storage and sends change
 * broadcasts. For each sync kind, at most one loader runs at a time. Callers queue Message
 * callbacks, which are sent when that loader finishes, times out or is cancelled, and then the
 * slot is cleared for the next request. create must run once before getInstance.
 */
package com.brileno.sns.app.mgr;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.FriendsLoader;
import com.brileno.sns.app.http.MessagesLoader;
import com.brileno.sns.app.http.UserInfoLoader;
import com.brileno.sns.app.http.bean.GiftArrayBean;
import com.brileno.sns.app.http.bean.MessageBean;
import com.brileno.sns.app.http.bean.PhotoArrayBean;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.http.bean.UserDetailBean;
import com.brileno.sns.app.http.bean.UserInfoBean;
import com.brileno.sns.app.http.bean.UserInterestBean;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SyncManager {
	private static SyncManager instance;

	private MessagesSyncTask mMessagesSyncTask;
	private UserInfoSyncTask mUserInfoSyncTask;
	/**
	 * Holds one running loader per friend type, so the type index passed in must be 0, 1 or 2.
	 */
	private FriendsSyncTask[] mFriendsSyncTask = new FriendsSyncTask[3];

	/**
	 * Holds callbacks waiting on each friend type, parallel to mFriendsSyncTask; null entries are
	 * accepted and skipped when the load finishes.
	 */
	private final List<Message>[] mFriendsLoadCallbacks = new ArrayList[]{
			new ArrayList<Message>(),
			new ArrayList<Message>(),
			new ArrayList<Message>()
	};
	private final List<Message> mMessageLoadCallbacks = new ArrayList<Message>();
	private final List<Message> mUserInfoLoadCallbacks = new ArrayList<Message>();
	private final Looper mLooper;
	final Context mContext;

	private SyncManager(Looper looper, Context c) {
		mLooper = looper;
		mContext = c;
	}

	/**
	 * Clears the running task before dispatching, so a request that arrives after this lock is
	 * released starts a fresh load instead of queueing on a finished one that would never send it.
	 */
	private synchronized void onMessagesLoadFinished() {
		mMessagesSyncTask = null;
		for (Message m : mMessageLoadCallbacks) {
			if (m != null) {
				m.sendToTarget();
			}
		}

		mMessageLoadCallbacks.clear();
	}

	private synchronized void onUserInfoLoadFinished() {
		mUserInfoSyncTask = null;
		for (Message m : mUserInfoLoadCallbacks) {
			if (m != null) {
				m.sendToTarget();
			}
		}

		mUserInfoLoadCallbacks.clear();
	}

	private synchronized void onFriendsLoadFinished(int friendType) {
		mFriendsSyncTask[friendType] = null;
		for (Message m : mFriendsLoadCallbacks[friendType]) {
			if (m != null) {
				m.sendToTarget();
			}
		}

		mFriendsLoadCallbacks[friendType].clear();
	}

	/**
	 * A second call throws; HandlerThread.getLooper blocks until the started thread has its
	 * looper, so the instance never holds a null looper.
	 */
	public static final void create(Context c) {
		synchronized (SyncManager.class) {
			if (instance != null) {
				throw new IllegalArgumentException("SyncManager has been initialized already");
			}

			HandlerThread t = new HandlerThread("SyncManager");
			t.start();
			instance = new SyncManager(t.getLooper(), c);
		}
	}

	public static final SyncManager getInstance() {
		synchronized (SyncManager.class) {
			if (instance == null) {
				throw new RuntimeException("SyncManager was not initialized");
			}

			return instance;
		}
	}

	/**
	 * Adds the callback before checking for a running task, so callers that arrive during a load
	 * share its single network request and are all notified once it ends.
	 */
	public synchronized void syncMessages(Message cb) {
		mMessageLoadCallbacks.add(cb);
		if (mMessagesSyncTask == null) {
			mMessagesSyncTask = new MessagesSyncTask(mLooper);
			mMessagesSyncTask.load();
		}
	}

	public synchronized void syncUserInfo(Message cb) {
		mUserInfoLoadCallbacks.add(cb);
		if (mUserInfoSyncTask == null) {
			mUserInfoSyncTask = new UserInfoSyncTask(mLooper);
			mUserInfoSyncTask.load();
		}
	}

	/**
	 * Not coalesced: each call starts its own loader. The callback always receives an AsyncResult
	 * holding a UserInfo, or null on missing result, timeout or cancel; a null cb is ignored.
	 */
	public void syncUserBaseInfo(String openId, final Message cb) {
		new UserInfoLoader(openId, true, true, mLooper) {
			@Override
			public void onUserInfoLoaded(UserInfoBean result) {
				UserInfo ui = null;
				if (result != null) {
					ui = new UserInfo(result.getBaseInfo());
				}

				if (cb != null) {
					AsyncResult.forMessage(cb, ui, null);
					cb.sendToTarget();
				}
			}

			@Override
			public void onTimeout() {
				if (cb != null) {
					AsyncResult.forMessage(cb, null, null);
					cb.sendToTarget();
				}
			}

			@Override
			public void onCancelled() {
				if (cb != null) {
					AsyncResult.forMessage(cb, null, null);
					cb.sendToTarget();
				}
			}
		}.load();
	}

	/**
	 * The analytics event is tracked only when a new load actually starts, not for callers that
	 * join a running one.
	 */
	public synchronized void syncFriends(int type, Message callback) {
		mFriendsLoadCallbacks[type].add(callback);
		if (mFriendsSyncTask[type] == null) {
			mFriendsSyncTask[type] = new FriendsSyncTask(mLooper, type);

			switch (type) {
			case UserInfoSettings.TYPE_FRIEND_I_ATTENTION:
				StatService.trackCustomKVEvent(mContext, "friend_refresh1", MtaEvent.getUserInfo());
				break;
			case UserInfoSettings.TYPE_FRIEND_ATTENTION_I:
				StatService.trackCustomKVEvent(mContext, "friend_refresh2", MtaEvent.getUserInfo());
				break;
			case UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION:
				StatService.trackCustomKVEvent(mContext, "friend_refresh3", MtaEvent.getUserInfo());
				break;
			}

			mFriendsSyncTask[type].load();
		}
	}

	static class MessagesSyncTask extends MessagesLoader {
		/**
		 * pendingRequest counts user lookups in flight; allRequest counts lookups not yet
		 * answered.
		 */
		int pendingRequest = 0;
		int allRequest = 0;

		public MessagesSyncTask(Looper looper) {
			super(TencentManager.getInstance().getOpenID(), true, looper);
		}

		@Override
		public void onMessagesLoaded(List<MessageBean> result) {
			// Results are dropped if the current open id no longer equals mUserId, so a stale load
			// cannot write another account's messages; the finish hook still runs so queued
			// callers are released.
			if (mUserId.equals(TencentManager.getInstance().getOpenID()) && result != null) {
				Intent intent = new Intent("com.brileno.sns.app.NEWS_CHANGED");
				if (insertNew(intent, result)) {
					MessageInfo newMsg = (MessageInfo) intent.getSerializableExtra("message");
					if (newMsg != null) {
						notify(intent, newMsg.getSender());
					}
				}
			}

			SyncManager.getInstance().onMessagesLoadFinished();
		}

		@Override
		public void onTimeout() {
			SyncManager.getInstance().onMessagesLoadFinished();
		}

		@Override
		public void onCancelled() {
			SyncManager.getInstance().onMessagesLoadFinished();
		}

		/**
		 * A cached sender is attached and broadcast at once; otherwise the sender is fetched first
		 * and broadcast even if the fetch yields null. The Handler binds to the looper of the
		 * thread running this method.
		 */
		private void notify(final Intent intent, final String userId) {
			if (!TextUtils.isEmpty(userId)) {
				final UserInfo newCached = UserInfo.restore(userId);
				if (newCached != null) {
					intent.putExtra("user", newCached);
					SyncManager.getInstance().mContext.sendBroadcast(intent);
				} else {
					Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							switch (msg.what) {
							//load finished callback
							case 1:
								AsyncResult result = (AsyncResult) msg.obj;
								final UserInfo ui = (UserInfo) result.result;
								if (ui != null) {
									ui.commit(true);
								}

								intent.putExtra("user", ui);
								SyncManager.getInstance().mContext.sendBroadcast(intent);
								break;
							default:
								break;
							}
						}

					};

					SyncManager.getInstance().syncUserBaseInfo(userId, handler.obtainMessage(1));
				}
			}
		}

		/**
		 * A message counts as stored when insert returns above -1. Its sender and receiver go into
		 * a set, so repeated ids are fetched once. Only the first stored message flagged new is
		 * attached. For example, 3 beans with 2 stored and 1 of those new gives true and a
		 * new_count of 1; new_count is set even for an empty list.
		 */
		private boolean insertNew(final Intent intent, List<MessageBean> result) {
			HashSet<String> newTar = new HashSet<String>();

			boolean hasNew = false;
			int newCount = 0;
			if (!result.isEmpty()) {
				for (MessageBean mb : result) {
					MessageInfo newMsg = new MessageInfo(mb);
					if (ContentProvider.getInstance().insert("message", newMsg.toValues()) > -1) {

						newTar.add(newMsg.getSender());
						newTar.add(newMsg.getReceiver());

						hasNew = true;
						if (newMsg.isNewMsg()) {
							newCount++;
							if (newCount == 1) {
								intent.putExtra("message", newMsg);
							}
						}
					}
				}

				loadUsersAndNotify(newTar);
			}

			intent.putExtra("new_count", newCount);
			return hasNew;
		}

		/**
		 * Throttles profile fetches to 10 in flight. Each reply commits the user, may broadcast,
		 * and refills the window from the shared iterator, so the requests are issued from this
		 * handler's looper in order.
		 */
		private void loadUsersAndNotify(HashSet<String> newTar) {
			final Iterator<String> itr = newTar.iterator();

			allRequest = newTar.size();
			if (itr != null && itr.hasNext()) {
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						switch (msg.what) {
						case 1:
							pendingRequest--;
							allRequest--;

							AsyncResult result = (AsyncResult) msg.obj;
							final UserInfo ui = (UserInfo) result.result;

							if (ui != null) {
								ui.commit(true);
							}

							// Broadcasts when the remaining count reaches a multiple of ten or
							// zero; with 25 ids, this happens at 20, 10 and 0 remaining.
							if (allRequest % 10 == 0 || allRequest <= 0) {
								Intent intent = new Intent("com.brileno.sns.app.NEWS_CHANGED");
								SyncManager.getInstance().mContext.sendBroadcast(intent);
							}

							while (pendingRequest < 10 && itr.hasNext()) {
								pendingRequest++;
								SyncManager.getInstance().syncUserBaseInfo(itr.next(), obtainMessage(1));
							}
							break;
						default:
							break;
						}
					}
				};

				while (pendingRequest < 10 && itr.hasNext()) {
					pendingRequest++;
					SyncManager.getInstance().syncUserBaseInfo(itr.next(), handler.obtainMessage(1));
				}
			}
		}
	}

	/**
	 * Refreshes the signed-in user's own profile sections into user settings and broadcasts
	 * USERINFO_CHANGED only if a section reports a change.
	 */
	private static class UserInfoSyncTask extends UserInfoLoader {
		public UserInfoSyncTask(Looper looper) {
			super(TencentManager.getInstance().getOpenID(), true, looper);
		}

		@Override
		public void onUserInfoLoaded(UserInfoBean result) {
			if (mUserId.equals(TencentManager.getInstance().getOpenID()) && result != null) {
				boolean store = false;
				UserBean baseInfo = result.getBaseInfo();
				if (baseInfo != null) {
					// A non-short-circuit |= still calls storeUserSettings on every present
					// section after one has already reported true.
					store |= baseInfo.storeUserSettings();
				}

				UserDetailBean detailInfo = result.getDetailInfo();
				if (detailInfo != null) {
					store |= detailInfo.storeUserSettings();
				}

				UserInterestBean interestInfo = result.getInterestInfo();
				if (interestInfo != null) {
					store |= interestInfo.storeUserSettings();
				}

				PhotoArrayBean photos = result.getPhotos();
				if (photos != null) {
					store |= photos.storeUserSettings();
				}

				GiftArrayBean gifts = result.getGifts();
				if (gifts != null) {
					store |= gifts.storeUserSettings();
				}

				if (store) {
					Intent intent = new Intent("com.brileno.sns.app.USERINFO_CHANGED");
					SyncManager.getInstance().mContext.sendBroadcast(intent);
				}
			}

			SyncManager.getInstance().onUserInfoLoadFinished();
		}

		@Override
		public void onTimeout() {
			SyncManager.getInstance().onUserInfoLoadFinished();
		}

		@Override
		public void onCancelled() {
			SyncManager.getInstance().onUserInfoLoadFinished();
		}
	}

	/**
	 * Loads one friend list type and reconciles the stored relationships with it, broadcasting
	 * FRIENDS_CHANGED only when something changed.
	 */
	private static class FriendsSyncTask extends FriendsLoader {
		public FriendsSyncTask(Looper looper, int friendType) {
			super(TencentManager.getInstance().getOpenID(), friendType, true);
		}

		@Override
		public void onFriendsLoaded(List<UserBean> result) {
			if (mUserId.equals(TencentManager.getInstance().getOpenID()) && result != null) {
				Intent intent = new Intent("com.brileno.sns.app.FRIENDS_CHANGED");
				if (syncWithDB(intent, result)) {
					SyncManager.getInstance().mContext.sendBroadcast(intent);
				}
			}

			SyncManager.getInstance().onFriendsLoadFinished(mFriendType);
		}

		@Override
		public void onTimeout() {
			SyncManager.getInstance().onFriendsLoadFinished(mFriendType);
		}

		@Override
		public void onCancelled() {
			SyncManager.getInstance().onFriendsLoadFinished(mFriendType);
		}

		/**
		 * Commits each returned user and relation, then deletes stored relationship rows for this
		 * user and type whose id is not in the list. An empty list deletes every such row, and in
		 * that branch no new_count or user extra is set.
		 */
		private boolean syncWithDB(Intent intent, List<UserBean> result) {
			boolean changed = false;
			if (!result.isEmpty()) {
				int newCount = 0;
				String selection = null;
				for (int ii = 0; ii < result.size(); ++ii) {
					UserInfo ui = new UserInfo(result.get(ii));
					changed |= ui.commit(true);

					boolean isNew = ui.commitRelation(mFriendType, mUserId);
					// Only the follower and mutual types count new relations; the first such user
					// and its type are attached for display.
					if (isNew && (mFriendType == UserInfoSettings.TYPE_FRIEND_ATTENTION_I || mFriendType == UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION)) {
						if (newCount == 0) {
							intent.putExtra("user", ui);
							intent.putExtra("friend_type", mFriendType);
						}

						newCount++;
					}

					changed |= isNew;

					// quotes inside the id are doubled so the SQL literal stays intact
					String escapedId = String.valueOf(ui.getUserId()).replace("'", "''");
					if (selection == null) {
						// For ids a and b, the selection becomes relationship_userid!='a' and
						// relationship_userid!='b'.
						selection = "relationship_userid" + "!=" + "'" + escapedId + "'";
					} else {
						selection += " and " + "relationship_userid" + "!=" + "'" + escapedId + "'";
					}
				}

				// The two selection arguments are mUserId and the friend type as a string. Any
				// deleted row also marks the sync as changed.
				changed |= ContentProvider.getInstance().delete("relationship",
						UserInfo.toRtSelection() + (selection == null ? "" : " and " + selection),
						new String[] {
								mUserId,
								String.valueOf(mFriendType)
						}) > 0;

				intent.putExtra("new_count", newCount);
				return changed;
			} else {
				changed |= ContentProvider.getInstance().delete("relationship",
						UserInfo.toRtSelection(),
						new String[] {
								mUserId,
								String.valueOf(mFriendType)
						}) > 0;
				return changed;
			}
		}
	}
}
