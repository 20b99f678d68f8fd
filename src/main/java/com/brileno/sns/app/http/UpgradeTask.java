/*
 * Checks the server for a newer app build and, if the user agrees, downloads the package on a
 * worker thread and opens the system installer on it. check() sends an "update.do" request whose
 * reply comes back as EVENT_CHECKVERSION on the handler. handleVersion compares the reply's
 * version with the installed versionCode and asks for confirmation. startDownload streams the file
 * and posts start, progress and end events to the handler, which does all dialog and toast work on
 * the looper of the thread that built this object. The volatile cancelled flag links the progress
 * dialog's cancel to the download loop. With background set, the waiting dialog and the
 * foreground-only toasts are skipped.
 */
package com.brileno.sns.app.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brileno.sns.app.AppConstants;
import com.brileno.sns.app.ConfirmDialog;
import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.R;
import com.brileno.sns.app.http.bean.VersionBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeTask implements DialogInterface.OnCancelListener {
	private ProgressDialog mProgressDialog;
	private String mUrl;

	private final Context mContext;

	/**
	 * Defaults to background mode, so no waiting dialog is shown and the "latest version" and
	 * parse-error toasts are suppressed.
	 */
	public UpgradeTask(Context context) {
		this(context, true);
	}

	public UpgradeTask(Context context, boolean background) {
		mContext = context;
		this.background = background;
	}

	private static final int EVENT_PREGRESS = 1;
	private static final int EVENT_FINISHED = 2;
	private static final int EVENT_CANCELLED = 3;
	private static final int EVENT_START = 4;
	private static final int EVENT_FAILED = 5;
	private static final int EVENT_CHECKVERSION = 6;

	/**
	 * Written by onCancel when the progress dialog is cancelled and read by the download thread on
	 * each chunk, so it must stay volatile.
	 */
	private volatile boolean cancelled = false;

	/**
	 * The new-task flag lets the installer be started when mContext is not an Activity.
	 */
	protected void install(Uri uri) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}

	/**
	 * Replaces any dialog already showing. A max of 0 gives a spinner, as in the first
	 * EVENT_START; a positive content length gives a horizontal bar. Max is always 100 because
	 * progress is posted as a percentage.
	 */
	private void showProgressDialog(int max) {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}

		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog
				.setProgressStyle(max > 0 ? ProgressDialog.STYLE_HORIZONTAL
						: ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setOnCancelListener(this);
		mProgressDialog.setProgress(0);
		mProgressDialog.setMax(100);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.show();
	}

	private void dismissProgressDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
		mProgressDialog = null;
	}

	/**
	 * Turns an absolute percentage into a delta for incrementProgressBy: at 30, increaseTo(45)
	 * adds 15. Does nothing once the dialog is gone.
	 */
	private void increaseTo(final int progress) {
		if (mProgressDialog != null)
			mProgressDialog.incrementProgressBy(progress
					- mProgressDialog.getProgress());
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_PREGRESS:
				increaseTo((Integer) msg.obj);
				break;
			case EVENT_FINISHED:
				dismissProgressDialog();
				install((Uri) msg.obj);
				break;
			case EVENT_START:
				showProgressDialog((Integer) msg.obj);
				break;

			// After the toast, control falls through to the cancelled case so the dialog is also
			// dismissed.
			case EVENT_FAILED:
				Utils.toast(mContext, R.string.toast_error_download, Toast.LENGTH_SHORT);
			case EVENT_CANCELLED:
				dismissProgressDialog();
				break;
			case EVENT_CHECKVERSION:
				// The waiting dialog exists only in foreground mode, so only then is it dismissed.
				if (!background) {
					if (waitingDialog != null && waitingDialog.isShowing()) {
						waitingDialog.dismiss();
					}
					waitingDialog = null;
				}
				// The reply object is parsed only when checkResponse accepts it. Its "result"
				// object becomes the VersionBean.
				AsyncResult ar = (AsyncResult) msg.obj;
				try {
					if (LianaiApp.getInstance().checkResponse(ar, false)) {
						JSONObject json = LianaiApp.getInstance()
								.handleResponse(ar);
						if (json != null) {
							json = json.getJSONObject("result");
							if (json != null) {
								handleVersion(new VersionBean(json));
							}
						}
					}
				} catch (JSONException e) {
					if (!background) {
						Utils.toast(mContext, R.string.error_msg_unknown, Toast.LENGTH_SHORT);
					}
				}
				break;
			}
		}
	};

	@Override
	public void onCancel(DialogInterface dialog) {
		cancelled = true;
	}

	protected void startDownload(final String url) {
		mUrl = url;
		// Resets the flag so a cancel from an earlier download does not stop this one.
		cancelled = false;
		new Thread() {

			@Override
			public void run() {
				// Shows a spinner while the connection is being opened and before the length is
				// known.
				handler.obtainMessage(EVENT_START, Integer.valueOf(0))
						.sendToTarget();
				File f = createUpgradeFile();
				if (f == null) {
					handler.obtainMessage(EVENT_FAILED).sendToTarget();
				} else {
					HttpURLConnection httpConnection = null;
					FileOutputStream os = null;
					InputStream is = null;
					try {
						httpConnection = (HttpURLConnection) new URL(mUrl)
								.openConnection();
						httpConnection.setConnectTimeout(30000);
						httpConnection.setReadTimeout(20000);
						int code = httpConnection.getResponseCode();
						if (code == HttpURLConnection.HTTP_NOT_FOUND) {
							handler.obtainMessage(EVENT_FAILED).sendToTarget();
							return;
						}
						// The second EVENT_START replaces the spinner with a bar once the content
						// length is known.
						int contentLength = httpConnection.getContentLength();
						handler.obtainMessage(EVENT_START, contentLength)
								.sendToTarget();
						is = httpConnection.getInputStream();
						os = new FileOutputStream(f);
						int progress = 0;
						int prev = 0;

						handler.obtainMessage(EVENT_PREGRESS, prev)
								.sendToTarget();

						byte[] tmp = new byte[4096];
						int length = 0;

						// 循环读取文件
						while ((length = is.read(tmp)) > 0) {
							// Checked before the write, so the chunk read after a cancel is
							// dropped.
							if (cancelled)
								break;
							prev += length;
							// 计算进度条位置
							int current = (int) ((float) prev / contentLength * 100);
							if (current > progress) {
								handler.obtainMessage(EVENT_PREGRESS,
										Integer.valueOf(current))
										.sendToTarget();
								progress = current;
							}
							os.write(tmp, 0, length);
							os.flush();
						}
						// A cancelled download deletes the partial file, and no install is
						// attempted.
						if (cancelled) {
							f.delete();
							handler.obtainMessage(EVENT_CANCELLED)
									.sendToTarget();
						} else {
							handler.obtainMessage(EVENT_FINISHED,
									Uri.fromFile(f)).sendToTarget();
						}
					} catch (Exception e) { // 下载出错
						f.delete();
						handler.obtainMessage(EVENT_FAILED).sendToTarget();
					} finally {
						if (os != null)
							try {
								os.close();
							} catch (IOException e) {
							}
						if (is != null)
							try {
								is.close();
							} catch (IOException e) {
							}
						if (httpConnection != null)
							httpConnection.disconnect();
					}
				}
			}
		}.start();
	}

	/**
	 * Names the file after the current time in milliseconds inside the upgrade directory. Returns
	 * null when that directory is missing and cannot be created.
	 */
	private File createUpgradeFile() {
		File f = new File(AppConstants.UPGRADE_DIRECTORY
				+ System.currentTimeMillis() + ".apk");
		if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
			f = null;
		}
		return f;
	}

	private final boolean background;
	private com.brileno.sns.app.ProgressDialog waitingDialog;

	/**
	 * The waiting dialog is created once and reused on later checks.
	 */
	public void check() {
		if (!background) {
			if (waitingDialog == null) {
				waitingDialog = new com.brileno.sns.app.ProgressDialog(mContext);
			}
			waitingDialog.show();
		}
		ConnectionManager
				.getInstance()
				.requestWithoutLogin("update.do", handler.obtainMessage(EVENT_CHECKVERSION));
	}

	/**
	 * An installed versionCode of 12 with a server version of 13 shows the confirm dialog with the
	 * upgrade message and the description; choosing OK downloads from the bean's URL. An equal or
	 * lower server version only shows a toast, and only in foreground mode.
	 */
	protected void handleVersion(final VersionBean version) {
		PackageInfo pi = LianaiApp.getInstance().getPackageInfo();
		if (pi.versionCode < version.getVersion()) {
			new ConfirmDialog(mContext, 0, mContext.getString(R.string.message_upgrade) + "\n" + version.getDescription(),
					new ConfirmDialog.ConfirmListener() {

						@Override
						public void onResultSet(int requestCode, boolean ok) {
							if (ok) {
								startDownload(version.getDownloadUrl());
							}
						}
					}).show();
		} else if (!background) {
			Utils.toast(mContext, R.string.toast_latest_version, Toast.LENGTH_SHORT);
		}
	}
}
