/*
 * Application object that sets up shared managers and the sync service at launch, then offers
 * asynchronous account actions to the rest of the app: signing, profile saves, chat background,
 * messages, following, blacklisting, complaints and media uploads. Each action builds a Bundle and
 * passes it to ConnectionManager.requestAsync together with a Message from a Handler. The Handler
 * runs the reply on the thread that created it. It checks the reply through checkResult, updates
 * UserInfoSettings, MessageInfo or UserInfo, sends broadcasts and forwards the outcome to the
 * caller's Message. The constructor stores the instance in me, which getInstance returns.
 */
package com.brileno.sns.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.FileUploadException;
import com.brileno.sns.app.http.RequestException;
import com.brileno.sns.app.http.bean.ChatBgBean;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.http.bean.UserDetailBean;
import com.brileno.sns.app.http.bean.UserInterestBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.SyncManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class LianaiApp extends ServiceApp {
	/**
	 * Set by the constructor and returned by getInstance, so it stays null until the Application
	 * object has been constructed; the EVENT_DEL_CONVERSATION case reads it too.
	 */
	protected static LianaiApp me;
	/**
	 * Last value given to notifyNewVisitState; a broadcast goes out only when a call changes it.
	 */
	private boolean hasNewVisit = false;
	/**
	 * Message codes for the shared handler below; each request method tags its reply with one of
	 * these, and the Message obj carries the per-request data that the case reads back as userObj.
	 */
	private static final int EVENT_REMOVE_BLACKLIST = 2;
	private static final int EVENT_DEL_CONVERSATION = 3;
	private static final int EVENT_SET_CHATBG = 4;
	private static final int EVENT_DEL_CHATBG = 5;
	private static final int EVENT_LOAD_CHATBG = 6;
	private static final int EVENT_SIGN = 7;
	private static final int EVENT_GET_CHARM = 8;

	/**
	 * Shared reply handler built with the no-argument Handler constructor in a field initializer,
	 * so it binds to the looper of the thread constructing the app and every case runs there;
	 * msg.obj is always read as an AsyncResult.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			AsyncResult async = (AsyncResult) msg.obj;
			switch (msg.what) {

			case EVENT_REMOVE_BLACKLIST: {
				// The caller's Message given to removeBlackList comes back as userObj and is
				// answered before checkResponse, so the caller gets the raw result and exception
				// whether or not the request succeeded; checkResponse then only toasts any error.
				Message userCallback = (Message) async.userObj;
				if (userCallback != null) {
					AsyncResult.forMessage(userCallback, async.result,
							async.exception);
					userCallback.sendToTarget();
				}

				checkResponse(async);
			}
				break;
			case EVENT_DEL_CONVERSATION:
				// userObj is the userId passed by delConversation; local messages are removed only
				// after the server confirms, and NEWS_CHANGED is sent only if
				// MessageInfo.deleteAll reports that something was deleted.
				if (me.checkResponse(async)) {
					String userId = (String) async.userObj;
					if (MessageInfo.deleteAll(userId)) {
						sendBroadcast(new Intent(
								"com.brileno.sns.app.NEWS_CHANGED"));
					}
				}
				break;
			case EVENT_SET_CHATBG:
				if (checkResponse(async)) {
					// userObj is the url given to setChatBg; the local background is set to null
					// at the same time so the stored server url is the one in effect.
					UserInfoSettings.setCurrentUserInfo("chat_background",
							async.userObj);
					UserInfoSettings.setCurrentUserInfo(
							"local_chat_background", null);
					sendBroadcast(new Intent(
							"com.brileno.sns.app.CHAT_BACKGROUND_CHANGED"));
				}
				break;
			case EVENT_DEL_CHATBG:
				if (checkResponse(async)) {
					UserInfoSettings.setCurrentUserInfo("chat_background",
							null);
					UserInfoSettings.setCurrentUserInfo(
							"local_chat_background", null);
					sendBroadcast(new Intent(
							"com.brileno.sns.app.CHAT_BACKGROUND_CHANGED"));
				}
				break;
			case EVENT_LOAD_CHATBG:
				// Passing false suppresses the error toast, so a failed background load is silent;
				// on success the "results" body from handleResponse is parsed by onChatBgLoaded.
				if (checkResponse(async, false)) {
					onChatBgLoaded(handleResponse(async));
				}
				break;
			case EVENT_SIGN:
				if (checkResponse(async)) {

					// A confirmed sign chains a charm request whose reply returns here as
					// EVENT_GET_CHARM; "signed" is stored as true and listeners are notified only
					// when setCurrentUserInfo reports a change.
					ConnectionManager.getInstance().requestAsync(
							"set.do?getMeiLi", new Bundle(),
							obtainMessage(EVENT_GET_CHARM));

					if (UserInfoSettings.setCurrentUserInfo("signed",
							true)) {
						UserInfoSettings.notifyUserInfoChanged(LianaiApp.this);
					}
				}
				break;
			case EVENT_GET_CHARM:
				if (checkResponse(async)) {
					onCharmGetDone(handleResponse(async));
				}
				break;
			}
		}
	};

	public LianaiApp() {
		me = this;
	}

	/**
	 * Stores the integer "meili" from the reply body. A null body or a missing or non-integer key
	 * leaves charm null, so nothing is stored. Listeners are told only on a change: a stored 12
	 * replaced by 15 notifies, 15 replaced by 15 does not.
	 */
	protected void onCharmGetDone(JSONObject result) {
		if (result == null) {
			return;
		}

		Integer charm = null;
		try {
			charm = result.getInt("meili");
		} catch (JSONException e) {
		}

		if (charm != null
				&& UserInfoSettings.setCurrentUserInfo("meili",
						charm)) {
			UserInfoSettings.notifyUserInfoChanged(this);
		}
	}

	/**
	 * Reads the url through ChatBgBean from the "result" object inside the body. If the body is
	 * null or the key is missing, chatBg stays null and null is written to "chat_background".
	 */
	protected void onChatBgLoaded(JSONObject result) {
		String chatBg = null;
		if (result != null) {
			try {
				result = result.getJSONObject("result");

				if (result != null) {
					chatBg = new ChatBgBean(result).getUrl();
				}
			} catch (JSONException e) {
			}
		}
		if (UserInfoSettings.setCurrentUserInfo("chat_background", chatBg)) {
			UserInfoSettings.notifyUserInfoChanged(this);
		}
	}

	@Override
	public void onCreate() {
		// The content provider, ConnectionManager and TencentManager are set up before SyncManager
		// is created and SyncService is started.
		super.onCreate();
		ContentProvider.create(this);
		ConnectionManager.init();
		TencentManager.init(this);
		SyncManager.create(this);

		startService(new Intent(this, SyncService.class));
	}

	public boolean checkResponse(AsyncResult async) {
		return checkResponse(async, true);
	}

	public void notifyTimeout() {
		Utils.toast(this, R.string.toast_timeout, Toast.LENGTH_SHORT);
	}

	/**
	 * Returns the "results" object of the reply. It returns null when the result is null or has no
	 * "results" object, since the resulting exceptions are caught and ignored.
	 */
	public JSONObject handleResponse(AsyncResult async) {
		JSONObject result = (JSONObject) async.result;
		JSONObject body = null;
		try {
			body = result.getJSONObject("results");
		} catch (Exception e) {
		}
		return body;
	}

	/**
	 * The reply is handled by the EVENT_SIGN case, which also starts the charm request.
	 */
	public void sign() {
		ConnectionManager.getInstance().requestAsync("set.do?sign",
				new Bundle(), handler.obtainMessage(EVENT_SIGN));
	}

	/**
	 * Maps a reply to a code: 0 is success, -1 is any exception or success=false without a
	 * resultcode, anything else is the server's resultcode. For example,
	 * {"success":false,"resultcode":3,"resultMsg":"x"} returns 3 and toasts "x", {"success":false}
	 * returns -1 with the unknown-error text, and {"success":true,"resultMsg":"ok"} returns 0 but
	 * still toasts "ok" when notify is true. A result that is not a JSONObject and carries no
	 * exception returns 0.
	 */
	public int checkResult(AsyncResult async, boolean notify) {
		Throwable ex = async.exception;
		String msg = null;
		int resultCode = 0;
		if (ex != null) {
			if (ex instanceof IOException || ex instanceof RequestException) {
				StatService.trackCustomKVEvent(this,
						"other_nonetwork", MtaEvent.getUserInfo());
				msg = getString(R.string.error_msg_network_error);
			} else if (ex instanceof FileUploadException) {
				msg = getString(R.string.error_failed_upload);
			} else {
				msg = getString(R.string.error_msg_exception);
			}
			resultCode = -1;
		} else if (async.result instanceof JSONObject) {
			JSONObject result = (JSONObject) async.result;
			if (result != null) {
				// Defaults to true, so a reply without "success" counts as success unless it
				// carries a non-zero resultcode.
				boolean succ = true;
				try {
					succ = result.getBoolean("success");
				} catch (JSONException e) {
				}
				try {
					resultCode = result.getInt("resultcode");
				} catch (JSONException e) {
				}
				try {
					msg = result.getString("resultMsg");
				} catch (JSONException e) {
				}
				// A failure without a code is forced to -1 so that callers comparing against 0
				// still see it as failed.
				if (!succ && resultCode == 0) {

					if (TextUtils.isEmpty(msg)) {
						msg = getString(R.string.error_msg_unknown);
					}
					resultCode = -1;
				}
			}
		}
		if (!TextUtils.isEmpty(msg) && notify) {
			Utils.toast(this, msg, Toast.LENGTH_SHORT);
		}
		// Every non-zero outcome records "other_failed", including network errors already tracked
		// as "other_nonetwork" above.
		if (resultCode != 0) {
			StatService.trackCustomKVEvent(this, "other_failed",
					MtaEvent.getUserInfo());
		}
		return resultCode;
	}

	public boolean checkResponse(AsyncResult async, boolean notify) {
		return checkResult(async, notify) == 0;
	}

	/**
	 * Base payload for every profile save: the open ID plus the currently stored nickname, city,
	 * province and shortnote, so the server gets the basic profile each time; saveUserInfo then
	 * adds or overwrites the edited keys.
	 */
	private Bundle createSaveRequest() {
		Bundle result = new Bundle();
		result.putString("userInfo.id", TencentManager.getInstance()
				.getOpenID());
		result.putString("userInfo.nickname",
				UserInfoSettings.getCurrentUserInfo("nickname"));
		result.putString("userInfo.city",
				UserInfoSettings.getCurrentUserInfo("city"));
		result.putString("userInfo.province",
				UserInfoSettings.getCurrentUserInfo("province"));
		result.putString("userDetail.shortnote",
				UserInfoSettings.getCurrentUserInfo("shortnote"));
		return result;
	}

	/**
	 * Sends only while the session is valid; otherwise no request goes out and cb is never
	 * answered. Values are read with getString. Keys that no bean declares are not sent, yet on
	 * success they are still written locally, because the local loop walks every key in settings.
	 */
	public void saveUserInfo(final Bundle settings, Message cb) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1: {
					if (checkResponse(async)) {
						boolean changed = false;
						// Each key is written locally after the server confirms; changed
						// accumulates with |= so one notification covers all keys, while
						// syncUserInfo runs even when nothing changed.
						for (String key : settings.keySet()) {
							String value = settings.getString(key);
							changed |= UserInfoSettings.setCurrentUserInfo(key,
									value);
						}
						SyncManager.getInstance().syncUserInfo(null);
						if (changed) {
							UserInfoSettings.notifyUserInfoChanged(LianaiApp.this);
						}
					}

					// cb travels as the obj of obtainMessage(1, cb) and returns as userObj; it is
					// answered after any local update, on failure as well as success.
					Message userCb = (Message) async.userObj;
					if (userCb != null) {
						AsyncResult.forMessage(userCb, async.result,
								async.exception);
						userCb.sendToTarget();
					}
				}
					break;
				}
			}
		};

		if (TencentManager.getInstance().isSessionValid()) {
			Bundle request = createSaveRequest();
			for (String key : settings.keySet()) {
				String value = settings.getString(key);
				// A key declared by more than one bean goes only under the first matching prefix,
				// checked in the order userInfo, userDetail, userInterest.
				if (UserBean.hasAttr(key)) {
					StatService.trackCustomKVEvent(this,
							"setting_basic", MtaEvent.getUserInfo());
					request.putString("userInfo." + key, value);
				} else if (UserDetailBean.hasAttr(key)) {
					StatService.trackCustomKVEvent(this,
							"setting_hobbies", MtaEvent.getUserInfo());
					request.putString("userDetail." + key, value);
				} else if (UserInterestBean.hasAttr(key)) {
					StatService.trackCustomKVEvent(this,
							"setting_interest", MtaEvent.getUserInfo());
					request.putString("userInterest." + key, value);
				}
			}
			ConnectionManager.getInstance().requestAsync(
					"set.do?saveUserInformation", request,
					handler.obtainMessage(1, cb));
		}
	}

	public static LianaiApp getInstance() {
		return me;
	}

	public void setChatBg(String fileName, String url) {
		// fileName is sent as imageid, while url rides as the Message obj and is stored as
		// "chat_background" once the server confirms.
		Bundle request = new Bundle();

		request.putString("imageid", fileName);
		ConnectionManager.getInstance()
				.requestAsync("pageElemants.do?saveUserBackImage", request,
						handler.obtainMessage(EVENT_SET_CHATBG, url));
	}

	public void delChatBg() {
		ConnectionManager.getInstance().requestAsync(
				"pageElemants.do?deleteUserBackImage", new Bundle(),
				handler.obtainMessage(EVENT_DEL_CHATBG));
	}

	public void loadChatBg() {
		ConnectionManager.getInstance().requestAsync(
				"pageElemants.do?getUserBackImage", new Bundle(),
				handler.obtainMessage(EVENT_LOAD_CHATBG));
	}

	/**
	 * On success the reply's "sendTime" is read as seconds and turned into milliseconds ("120"
	 * gives 120000). A local outgoing row is stored with mailbox 1 and not new, then notifyMsgSent
	 * runs. If the time is missing or unparsable, the failure is only logged and no row is stored.
	 * A code of -1, which also covers exceptions, opens the VIP prompt after the error toast.
	 */
	public void sendMsg(final Context context, final String owner,
			final String content) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1:
					int resultCode = checkResult(async, true);
					if (resultCode == 0) {
						JSONObject result = handleResponse(async);
						if (result != null) {
							try {
								long sendTime = Long.parseLong(result
										.getString("sendTime")) * 1000l;
								ContentValues values = new ContentValues();
								values.put("msg_new", 0);
								values.put("msg_content", content);
								values.put("message_ownerid",
										TencentManager.getInstance()
												.getOpenID());
								values.put("msg_mailbox", 1);
								values.put("msg_userid", owner);
								values.put("msg_time", sendTime);
								ContentProvider.getInstance().insert(
										"message", values);
								notifyMsgSent(owner);
							} catch (Exception e) {

								Utils.logd("failed to get the send time,"
										+ e.toString());
							}
						}
					}

					if (resultCode == -1) {
						BillingUtils.promptVipDialog(context,
								R.string.notify_vip_messages_limited);
					}
					break;
				}
			}
		};
		Bundle request = new Bundle();
		request.putString("senderid", owner);
		request.putString("content", content);
		request.putString("reply", String.valueOf(0));
		ConnectionManager.getInstance().requestAsync("msg.do?writeMsg",
				request, handler.obtainMessage(1));
	}

	/**
	 * When owner is not stored locally, its base info is fetched first and committed, with
	 * FRIENDS_CHANGED sent only if the commit changed something. NEWS_CHANGED goes out in both
	 * branches, in the first one only after the fetch replies.
	 */
	private void notifyMsgSent(final String owner) {
		if (UserInfo.restore(owner) == null) {

			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						AsyncResult async = (AsyncResult) msg.obj;
						UserInfo userInfo = (UserInfo) async.result;
						if (userInfo != null) {
							if (userInfo.commit(true)) {
								sendBroadcast(new Intent(
										"com.brileno.sns.app.FRIENDS_CHANGED"));
							}
						}
						sendBroadcast(new Intent("com.brileno.sns.app.NEWS_CHANGED"));
					}
				}
			};

			SyncManager.getInstance().syncUserBaseInfo(owner,
					handler.obtainMessage(1));
		} else {
			sendBroadcast(new Intent("com.brileno.sns.app.NEWS_CHANGED"));
		}
	}

	/**
	 * Returns false and sends nothing when BillingUtils.checkFriendsLimitation refuses; otherwise
	 * it returns true at once and the reply arrives later. On success the user and relation 0 are
	 * committed for the current open ID, plus relation 2 when isFriend(1) holds. The callback and
	 * the FRIENDS_LIKED broadcast are sent whatever the outcome.
	 */
	public boolean attention(Context context, final UserInfo userInfo,
			final Message callback) {

		if (!BillingUtils.checkFriendsLimitation(context)) {
			return false;
		}

		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1:
					if (checkResponse(async)) {
						boolean changed = userInfo.commit(true);
						changed |= userInfo.commitRelation(
								0, TencentManager
										.getInstance().getOpenID());
						if (userInfo.isFriend(1)) {
							changed |= userInfo.commitRelation(
									2, TencentManager
											.getInstance().getOpenID());
						}
						if (changed) {
							sendBroadcast(new Intent(
									"com.brileno.sns.app.FRIENDS_CHANGED"));
						}
					}

					if (callback != null) {
						AsyncResult.forMessage(callback, async.result,
								async.exception);
						callback.sendToTarget();
					}

					Intent intent = new Intent("com.brileno.sns.app.FRIENDS_LIKED");
					intent.putExtra("user", userInfo.getUserId());
					sendBroadcast(intent);
					break;
				}
			}
		};
		Bundle request = new Bundle();
		request.putString("attentionId", userInfo.getUserId());
		ConnectionManager.getInstance().requestAsync("attention.do?add",
				request, handler.obtainMessage(1));

		return true;
	}

	/**
	 * The local user entry is deleted only after the server confirms, and FRIENDS_CHANGED is sent
	 * only if that delete reports a change; callback is answered either way.
	 */
	public void disattention(final String userId, final Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1:
					if (checkResponse(async)) {
						if (UserInfo.delete(userId)) {
							sendBroadcast(new Intent(
									"com.brileno.sns.app.FRIENDS_CHANGED"));
						}
					}

					if (callback != null) {
						AsyncResult.forMessage(callback, async.result,
								async.exception);
						callback.sendToTarget();
					}
					break;
				}
			}
		};
		Bundle request = new Bundle();
		request.putString("attentionId", userId);
		ConnectionManager.getInstance().requestAsync("attention.do?del",
				request, handler.obtainMessage(1));
	}

	/**
	 * The reply answers callback first with the raw result, then toasts any error, then broadcasts
	 * FRIENDS_LIKED for userId regardless of the outcome; no local data is changed.
	 */
	public void addBlackList(final String userId, final Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1: {
					Message userCallback = (Message) async.userObj;
					if (userCallback != null) {
						AsyncResult.forMessage(userCallback, async.result,
								async.exception);
						userCallback.sendToTarget();
					}
					checkResponse(async);

					Intent intent = new Intent("com.brileno.sns.app.FRIENDS_LIKED");
					intent.putExtra("user", userId);
					sendBroadcast(intent);
				}
					break;
				}
			}
		};

		Bundle request = new Bundle();
		request.putString("blackids", userId);
		ConnectionManager.getInstance().requestAsync(
				"set.do?addBlack", request,
				handler.obtainMessage(1, callback));
	}

	/**
	 * Sends an empty commitApply request whose reply only goes through checkResponse, which toasts
	 * any error.
	 */
	public void changeSex(Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1:
					checkResponse(async);
					break;
				}
			}
		};

		Bundle request = new Bundle();
		ConnectionManager.getInstance().requestAsync(
				"set.do?commitApply", request,
				handler.obtainMessage(1));
	}

	/**
	 * reason is sent as its decimal string under "type"; the reply follows the same order as
	 * addBlackList: callback first, then the error toast, then FRIENDS_LIKED.
	 */
	public void complaint(final String userId, int reason,
			final Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1: {
					Message userCallback = (Message) async.userObj;
					if (userCallback != null) {
						AsyncResult.forMessage(userCallback, async.result,
								async.exception);
						userCallback.sendToTarget();
					}

					checkResponse(async);

					Intent intent = new Intent("com.brileno.sns.app.FRIENDS_LIKED");
					intent.putExtra("user", userId);
					sendBroadcast(intent);
				}
					break;
				}
			}
		};

		Bundle request = new Bundle();
		request.putString("cuid", userId);
		request.putString("type", String.valueOf(reason));
		ConnectionManager.getInstance().requestAsync("complaint.do",
				request, handler.obtainMessage(1, callback));
	}

	/**
	 * The reply is handled by the shared handler's EVENT_REMOVE_BLACKLIST case, with callback
	 * carried as the Message obj.
	 */
	public void removeBlackList(String userId, Message callback) {
		Bundle request = new Bundle();
		request.putString("blackids", userId);
		ConnectionManager.getInstance().requestAsync(
				"set.do?deleteBlacklist", request,
				handler.obtainMessage(EVENT_REMOVE_BLACKLIST, callback));
	}

	/**
	 * userId is sent as senderid and also carried as the Message obj so that the
	 * EVENT_DEL_CONVERSATION case can delete that user's local messages.
	 */
	public void delConversation(String userId) {
		Bundle request = new Bundle();
		request.putString("senderid", userId);
		ConnectionManager.getInstance().requestAsync("msg.do?deleteMsg",
				request, handler.obtainMessage(EVENT_DEL_CONVERSATION, userId));
	}

	public void uploadSound(Uri uri, final Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				// A failed upload is told with a toast and answers callback with its error. On
				// success the returned url is saved as "soundnote" through saveUserInfo, which
				// answers callback.
				if (async.exception == null) {
					Bundle bundle = new Bundle();
					bundle.putString("soundnote",
							(String) async.result);
					saveUserInfo(bundle, callback);
				} else {
					Utils.toast(LianaiApp.this, R.string.error_failed_upload, Toast.LENGTH_SHORT);
					if (callback != null) {
						AsyncResult.forMessage(callback, null, async.exception);
						callback.sendToTarget();
					}
				}
			}
		};

		// The file is named with the current milliseconds and placed under the date string plus
		// the open ID, with type "1000".
		TencentManager.getInstance().uploadFile(
				uri,
				String.valueOf(System.currentTimeMillis()),
				Utils.getDateString() + File.separator
						+ TencentManager.getInstance().getOpenID(),
				"1000", handler.obtainMessage());
	}

	/**
	 * Two-step chain on one handler. Code 1 is the upload reply: on success the returned url is
	 * posted to action as photoUrl and also carried as obj, so that code 2 hands it to callback as
	 * the result together with any exception from that request. A failed upload reports a new
	 * FileUploadException in place of the original error.
	 */
	public void uploadPic(final String action, Uri uri, final Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1:
					if (async.exception == null) {
						Bundle bundle = new Bundle();
						bundle.putString("photoUrl",
								(String) async.result);
						ConnectionManager.getInstance().requestAsync(action,
								bundle, this.obtainMessage(2, async.result));
					} else {
						if (callback != null) {
							AsyncResult.forMessage(callback, null,
									new FileUploadException());
							callback.sendToTarget();
						}
					}
					break;
				case 2:
					if (callback != null) {
						AsyncResult.forMessage(callback, async.userObj,
								async.exception);
						callback.sendToTarget();
					}
					break;
				}
			}
		};

		TencentManager.getInstance().uploadFile(
				uri,
				String.valueOf(System.currentTimeMillis()),
				Utils.getDateString() + File.separator
						+ TencentManager.getInstance().getOpenID(),
				"1001", handler.obtainMessage(1));
	}

	/**
	 * Same flow as replacePicToQQ with no photo_id, so the action request carries only photoUrl.
	 */
	public void uploadPicToQQ(String action, Uri uri, final Message callback) {
		replacePicToQQ(action, uri, null, callback);
	}

	/**
	 * Uploads the image bytes with the icon_message title and needfeed 0. The upload counts as
	 * successful only with no exception, ret 0 and a large_url present; then action receives
	 * photoUrl, plus photo_id when one is given. Code 2 passes the upload's JSON reply to callback
	 * as the result.
	 */
	public void replacePicToQQ(final String action, Uri uri, final String photo_id,
			final Message callback) {
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				AsyncResult async = (AsyncResult) msg.obj;
				switch (msg.what) {
				case 1:
					JSONObject result = (JSONObject) async.result;

					int ret = -1;
					String largeUrl = null;

					// When the upload threw, result may be null; the NullPointerException is
					// caught, ret stays -1 and the failure branch runs.
					try {
						ret = result.getInt("ret");
						largeUrl = result.getString("large_url");
					} catch (Exception e) {
					}
					if (async.exception == null && ret == 0
							&& largeUrl != null) {
						Bundle bundle = new Bundle();
						bundle.putString("photoUrl", largeUrl);
						if (photo_id != null)
							bundle.putString("photo_id", photo_id);
						ConnectionManager.getInstance().requestAsync(action,
								bundle, obtainMessage(2, async.result));
					} else {
						Utils.logw("failed to upload pic to QQ, ret=" + ret
								+ ", large_url=" + largeUrl + ", exception="
								+ async.exception);
						if (callback != null) {
							AsyncResult.forMessage(callback, null,
									new FileUploadException());
							callback.sendToTarget();
						}
					}
					break;
				case 2:
					if (callback != null) {
						AsyncResult.forMessage(callback, async.userObj,
								async.exception);
						callback.sendToTarget();
					}
					break;
				}
			}
		};

		Bundle bundle = new Bundle();
		byte[] bytes = BitmapUtils.getImageBytes(this, uri);
		bundle.putByteArray("picture", bytes);
		bundle.putString("title", getString(R.string.icon_message));
		bundle.putInt("needfeed", 0);
		TencentManager.getInstance().uploadPic(bundle, handler.obtainMessage(1));
	}

	/**
	 * Broadcasts only on a change, so repeated calls with the same value send nothing.
	 */
	public void notifyNewVisitState(boolean hasNewVisit) {
		if(this.hasNewVisit != hasNewVisit){
			this.hasNewVisit = hasNewVisit;
			sendBroadcast(new Intent("com.brileno.sns.app.NITFY_NEW_VISIT"));
		}
	}

	public boolean isHasNewVisit() {
		return hasNewVisit;
	}
}
