/*
 * Keeps one Tencent login session and a COS storage client for the app, and reports every result
 * by filling in and sending the caller's Message through AsyncResult.forMessage. init must run
 * once before getInstance. The constructor starts a background "cos" thread and restores a saved
 * session from settings. Login, share, photo-upload and user-info calls go through the Tencent
 * SDK, and each change to the session notifies the registered handlers. COS work is posted to the
 * cos thread, which creates the client lazily. uploadFile chains bucket creation, directory
 * creation and the upload through a local Handler.
 */
package com.brileno.sns.app.mgr;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.brileno.sns.app.RegistrantList;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.BaseRequestListener;
import com.brileno.sns.app.http.BaseUiListener;
import com.brileno.sns.app.http.RequestException;
import com.brileno.sns.app.utils.Utils;
import com.tencent.cos.COS;
import com.tencent.cos.COSImpl;
import com.tencent.cos.bean.HttpHeader;
import com.tencent.cos.util.BaseFun;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class TencentManager {
	private static TencentManager instance;
	private static final String SECRET_ID = "YOUR_SECRET_ID";// 计算签名的组合密钥
	private static final String ACCESS_KEY = "YOUR_ACCESS_KEY";// 计算签名的组合密钥
	private static final int ACCESS_ID = 0;
	private static final String COS_ACL_PUBLISH = "1";
	/**
	 * Base of the public file URL built after a successful upload; the system property "sns.cos"
	 * can override it.
	 */
	private static final String COS_SERVER = System.getProperty("sns.cos", "http://cos.myqcloud.com");// 腾讯云的服务器地址

	public static final String COS_BUCKET_ID_SOUND = "1000";
	public static final String COS_BUCKET_ID_IMAGE = "1001";

	/**
	 * Notified when a login is saved, when a stored session is restored, and on logout.
	 */
	private final RegistrantList mTencentStateRegistrants = new RegistrantList();
	private COS mCOS;
	/**
	 * Every call to initializeCOS runs in a runnable posted to this single thread, so mCOS is
	 * created and used there without locking.
	 */
	private HandlerThread cosThread = new HandlerThread("cos");

	private Handler cosHandler = null;
	private Context mContext;
	private Tencent mTencent;

	private TencentManager(Context context) {
		mContext = context;
		mTencent = Tencent.createInstance(Utils.getMetaValue(context, "app_id"), context);
		cosThread.start();
		cosHandler = new Handler(cosThread.getLooper());
		// Must come after mTencent is created, because it sets the open id and token on it; it
		// also calls ConnectionManager.getInstance during construction.
		restoreSessionIfValid();
	}

	/**
	 * Guards the share, photo-upload and user-info calls; RequestException is thrown unchecked
	 * here.
	 */
	private void enforceLogin() {
		if (!isSessionValid()) {
			throw new RequestException("not login");
		}
	}

	/**
	 * A second call throws, so the context given first is kept for the life of the process.
	 */
	public static void init(Context context) {
		synchronized (TencentManager.class) {
			if (instance != null)
				throw new IllegalArgumentException("TencentManager has been initialized already");

			instance = new TencentManager(context);
		}
	}

	public static TencentManager getInstance() {
		synchronized (TencentManager.class) {
			if (instance == null)
				throw new IllegalArgumentException("TencentManager is not initialized");
		}
		return instance;
	}

	/**
	 * Handlers added here are told of session changes through notifyRegistrants.
	 */
	public void registerForTencentState(Handler h, int what, Object obj) {
		mTencentStateRegistrants.addUnique(h, what, obj);
	}

	public void unregisterForTencentState(Handler h) {
		mTencentStateRegistrants.remove(h);
	}

	/**
	 * 连接到腾讯开放平台
	 * 
	 * @param target
	 *            login需要的Activity
	 * @param msg
	 *            登录结果返回,  @obj: JSONObject, openid, access_token, expires_in
	 */
	public void Login(Activity target, final Message msg) {
		// When a session is already valid, no login UI is shown and msg is sent at once with an
		// empty AsyncResult.
		if (!mTencent.isSessionValid()) {

			IUiListener listener = new BaseUiListener() {
				@Override
				public void onResult(JSONObject obj, Exception err) {
					if (err == null) {
						try {
							// A missing key or bad value in the response becomes the error passed
							// back, and the active user is cleared.
							saveSessionIfValid(obj);
						} catch (Exception e) {
							err = e;
							SystemSettings.putSetting("activeuser", null); // must be logged out
						}
					}
					AsyncResult.forMessage(msg, obj, err);
					msg.sendToTarget();
				};
			};
			mTencent.login(target, "all", listener);
		} else {
			Utils.logd("not need to login, already login!");
			AsyncResult.forMessage(msg);
			msg.sendToTarget();
		}
	}

	/**
	 * 上传图片到腾讯空间相册中
	 * 
	 * @param params
	 *            图片和属性
	 * @param msg
	 */
	public void uploadPic(Bundle params, final Message msg) throws RequestException {
		enforceLogin();
		IRequestListener requestListener = new BaseRequestListener() {
			public void onResult(Object obj, Exception err, Object state) {
				// A null msg means the caller wants no result, and the callback does nothing.
				if (msg != null) {
					AsyncResult.forMessage(msg, obj, err);
					msg.sendToTarget();
				}
			}
		};
		mTencent.requestAsync("photo/upload_pic", params, "POST", requestListener, null);
	}

	/**
	 * 在qq上分享
	 * 
	 * @param params
	 * @param msg
	 */
	public void sendShareMsg(Activity activity, Bundle params, final Message msg) throws RequestException {
		enforceLogin();
		IUiListener requestListener = new BaseUiListener() {
			public void onResult(JSONObject obj, Exception err) {
				if (msg != null) {
					AsyncResult.forMessage(msg, obj, err);
					msg.sendToTarget();
				}
			}
		};
		mTencent.shareToQQ(activity, params, requestListener);
	}

	/**
	 * 获取腾讯开放平台上用户的相关信息
	 */
	public void loadUserInfo(final Message msg) throws RequestException {
		enforceLogin();
		IRequestListener requestListener = new BaseRequestListener() {
			public void onResult(Object obj, Exception err, Object state) {
				if (msg != null) {
					AsyncResult.forMessage(msg, obj, err);
					msg.sendToTarget();
				}
			}
		};
		mTencent.requestAsync("user/get_simple_userinfo", null, "GET", requestListener, null);
	}

	public void Logout() {
		if (mTencent.isSessionValid()) {
			// Tells the app server to log out with no callback before the local SDK session is
			// dropped.
			ConnectionManager.getInstance().requestAsync("logout.do", new Bundle(), null);
			mTencent.logout(mContext);
			mTencentStateRegistrants.notifyRegistrants();
		}
		// Runs even when no session was valid, so a stale stored user is always cleared.
		SystemSettings.putSetting("activeuser", null);
	}

	public String getOpenID() {
		return mTencent.getOpenId();
	}

	/**
	 * 持久化当前用户的session信息
	 */
	private void saveSessionIfValid(JSONObject obj) throws Exception {
		// Only ret == 0 is stored; any other code saves nothing and raises nothing, so Login's
		// callback gets obj with no error.
		if (obj.getInt("ret") == 0) {
			String userid = obj.getString("openid");
			if (userid != null) {
				// Converts the relative expires_in seconds into an absolute deadline in ms. For
				// example, now = 1,000,000 and expires_in = 7200 gives 8,200,000.
				UserInfoSettings.setCurrentUserInfo("expires_in", String.valueOf(System
						.currentTimeMillis()
						+ obj.getLong("expires_in") * 1000));
				UserInfoSettings.setCurrentUserInfo("access_token", obj.getString("access_token"));
				UserInfoSettings.setCurrentUserInfo("pf", obj.getString("pf"));
				UserInfoSettings.setCurrentUserInfo("pfkey", obj.getString("pfkey"));
				SystemSettings.putSetting("activeuser", userid);
				ConnectionManager.getInstance().updateHeader(mContext, userid);
				mTencentStateRegistrants.notifyRegistrants();
			}
		}
	}

	public boolean isSessionValid() {
		return mTencent != null && mTencent.isSessionValid();
	}

	/**
	 * 从设置中读取用户的session信息
	 */
	private void restoreSessionIfValid() {
		String userid = SystemSettings.getSetting("activeuser");
		if (!TextUtils.isEmpty(userid)) {
			String accessToken = UserInfoSettings.getUserInfo(userid, "access_token");
			long expires = UserInfoSettings.getLongInfo(userid, "expires_in", 0);
			// A missing value reads as 0 and an expired one fails this check, so the restore is
			// skipped and the user must log in again.
			if (expires > System.currentTimeMillis()) {
				ConnectionManager.getInstance().updateHeader(mContext, userid);
				// Turns the stored deadline back into remaining seconds. For example, deadline
				// 8,200,000 and now 2,200,000 give "6000".
				String value = String.valueOf((expires - System.currentTimeMillis()) / 1000);
				mTencent.setOpenId(userid);
				mTencent.setAccessToken(accessToken, value);
				mTencentStateRegistrants.notifyRegistrants();
			}
		}
	}

	/**
	 * Builds the client only once. If construction throws, mCOS stays null and the next COS call
	 * tries again.
	 */
	private void initializeCOS() throws Exception {
		if (mCOS == null) {
			HttpHeader httpHeader = new HttpHeader();
			httpHeader.setHost("cosapi.myqcloud.com");
			httpHeader.setTimeOut(20 * 1000);// 超时时间
			mCOS = new COSImpl(ACCESS_ID, // 用户的AppID
					ACCESS_KEY, // 计算签名的组合密钥
					SECRET_ID, // 计算签名的组合密钥
					httpHeader, // httpheader
					mContext);
		}
	}

	private void createBucketInCOS(final String bucketId, final Message callback) {
		cosHandler.post(new Runnable() {
			public void run() {
				Throwable err = null;
				try {
					initializeCOS();
				} catch (Exception e) {
					err = e;
				}
				com.tencent.cos.bean.Message msg = null;
				// mCOS is null only if initialization failed; msg then stays null and err holds
				// the cause.
				if (mCOS != null) {
					msg = new com.tencent.cos.bean.Message();
					Map<String, String> httpHeaders = new HashMap<String, String>();
					httpHeaders.put("bucketId", bucketId);
					httpHeaders.put("acl", COS_ACL_PUBLISH);
					mCOS.COSCreateBucket(httpHeaders, msg, mContext);
				}
				if (callback != null) {
					// The COS message is passed back whatever its code, and uploadFile goes on to
					// the next step regardless.
					AsyncResult.forMessage(callback, msg, err);
					callback.sendToTarget();
				}
			};
		});
	}

	private void mkDirInBucketInCOS(final String path, final String bucketId, final Message callback) {
		cosHandler.post(new Runnable() {
			public void run() {
				Throwable err = null;
				try {
					initializeCOS();
				} catch (Exception e) {
					err = e;
				}
				com.tencent.cos.bean.Message msg = null;
				if (mCOS != null) {
					String p = null;
					// Creates each prefix in turn; for example, "a/b/c" makes "a", then "a/b",
					// then "a/b/c". Only the last result reaches the callback.
					String[] dirs = path.split(File.separator);
					for (int i = 0; i < dirs.length; ++i) {
						msg = new com.tencent.cos.bean.Message();
						Map<String, String> httpHeaders = new HashMap<String, String>();
						httpHeaders.put("bucketId", bucketId);
						if (i == 0) {
							p = dirs[i];
						} else {
							p += File.separator + dirs[i];
						}
						httpHeaders.put("path", p);
						mCOS.COSMkDir(httpHeaders, msg, mContext);
					}
				}
				if (callback != null) {
					AsyncResult.forMessage(callback, msg, err);
					callback.sendToTarget();
				}
			}
		});
	}

	private void uploadFileToCOS(final Uri uri, final String cosFile, final String path, final String bucketId,
			final Message callback) {
		cosHandler.post(new Runnable() {
			public void run() {
				Throwable err = null;
				try {
					initializeCOS();
				} catch (Exception e) {
					err = e;
				}
				com.tencent.cos.bean.Message msg = null;
				if (mCOS != null) {
					msg = new com.tencent.cos.bean.Message();
					Map<String, String> httpHeaders = new HashMap<String, String>();
					httpHeaders.put("bucketId", bucketId);
					httpHeaders.put("path", path);
					// Only the base name of cosFile is used, stored under path; the URL below is
					// built the same way.
					httpHeaders.put("cosFile", BaseFun.GetFileName(cosFile));
					try {
						mCOS.COSUploadFileByContent(httpHeaders,
								Utils.read(mContext.getContentResolver().openInputStream(uri)), msg, mContext);
					} catch (FileNotFoundException e) {
						err = e;
					} catch (OutOfMemoryError e) {
						err = e;
					} catch (IOException e) {
						err = e;
					}
				}

				if (callback != null) {
					String fileUrl = null;
					// msg is null when COS init failed; err then holds the init error.
					if (msg != null && msg.getCode() == 0 && err == null) {// 成功
						// Public URL pattern: server/appId/bucket/path/name, with the file name
						// that was uploaded.
						fileUrl = COS_SERVER + File.separator + ACCESS_ID + File.separator + bucketId + File.separator
								+ path + File.separator + BaseFun.GetFileName(cosFile);
						AsyncResult.forMessage(callback, fileUrl, null);
					} else {
						// Reports the caught error if there is one; otherwise it builds a
						// RequestException from the COS message and code.
						AsyncResult.forMessage(callback, fileUrl, err != null ? err : new RequestException(msg
								.getMessage(), msg.getCode()));
					}
					callback.sendToTarget();
				}
			}
		});
	}

	/**
	 * 上传文件到腾讯云, 如果bucket或者文件夹不存在，会自动创建
	 * 
	 * @param callback
	 *            上传是否成功, 如果成功返回包含文件的url的一条消息
	 */
	public void uploadFile(final Uri uri, final String cosFile, final String path, final String bucketId,
			final Message callback) {

		// A Handler with no Looper argument binds to the calling thread's Looper, so uploadFile
		// must be called on a thread that has one. Step 1 runs after the bucket is created and
		// step 2 after mkdir; each step's result is only logged, so the upload still goes ahead.
		final Handler h = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					Utils.logd("on create bucket " + bucketId + " done, " + Utils.print(((AsyncResult) msg.obj).result));
					mkDirInBucketInCOS(path, bucketId, obtainMessage(2));
					break;
				case 2:
					Utils.logd("on mkdir " + path + " done, " + Utils.print(((AsyncResult) msg.obj).result));
					uploadFileToCOS(uri, cosFile, path, bucketId, callback);
					break;
				}
			}
		};
		createBucketInCOS(bucketId, h.obtainMessage(1));
	}

	public void deleteFile(final String cosFile, final String path, final String bucketId, final Message callback) {
		cosHandler.post(new Runnable() {
			public void run() {
				Throwable err = null;
				try {
					initializeCOS();
				} catch (Exception e) {
					err = e;
				}
				com.tencent.cos.bean.Message msg = null;
				if (mCOS != null) {
					msg = new com.tencent.cos.bean.Message();
					Map<String, String> httpHeaders = new HashMap<String, String>();
					httpHeaders.put("bucketId", bucketId);
					httpHeaders.put("path", path);
					// Passes cosFile as given, unlike the upload, which keeps only its base name.
					httpHeaders.put("deleteObj", cosFile);
					mCOS.COSDeleteFile(httpHeaders, msg, mContext);
				}
				if (callback != null) {
					AsyncResult.forMessage(callback, msg, err);
					callback.sendToTarget();
				}
			}
		});
	}
}
