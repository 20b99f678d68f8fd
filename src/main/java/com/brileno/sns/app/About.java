/*
 * Shows the installed version name on an about screen and hides a build-details dialog behind
 * seven quick taps on the info panel. Each tap goes through tryToShowDebugInfo, which keeps the
 * running count in clickCount. Each tap also posts a delayed EVENT_DEBUG_INFO message, and the
 * handler zeroes the count when that message fires. A pending message therefore means the previous
 * tap was recent. From the third tap on, a toast shows how many taps remain.
 */
package com.brileno.sns.app;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.utils.Utils;

public class About extends BaseActivity {

	private static final int COUNT_CLICK_NEED = 7;
	private static final int EVENT_DEBUG_INFO = 1;
	private int clickCount;
	private Toast toast;

	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case EVENT_DEBUG_INFO:
				clickCount = 0;
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		updateVersion();
	}

	protected void showDebugInfo() {

		// Any tap-count toast still on screen is cancelled so it does not sit over the dialog.
		if (toast != null) {
			toast.cancel();
		}

		PackageInfo packageInfo = LianaiApp.getInstance().getPackageInfo();
		StringBuffer version = new StringBuffer();
		if (packageInfo != null) {
			version.append(packageInfo.versionName).append("_")
					.append(packageInfo.versionCode >= 10 ? packageInfo.versionCode : ("0" + packageInfo.versionCode));
		}
		version.append(getString(R.string.config_version_internal)).append("_").append("release");
		String message = getString(R.string.message_debug_info, version.toString(), getString(R.string.config_channel));
		ConfirmDialog confirmDialog = new ConfirmDialog(this, 0, message, null);
		confirmDialog.setCancelable(false);
		confirmDialog.setChooseable(false);
		confirmDialog.setOkString(R.string.confirm_ok);
		confirmDialog.show();
	}

	private void updateVersion() {
		PackageInfo packageInfo = LianaiApp.getInstance().getPackageInfo();
		if (packageInfo != null) {
			TextView versionView = (TextView) findViewById(R.id.versin_view);
			versionView.setText(getString(R.string.version_text, packageInfo.versionName));
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		case R.id.info_pannel:
			tryToShowDebugInfo();
			break;

		default:
			break;
		}
	}

	// Counts quick successive taps; the count resets if taps are more than 500 ms apart.
	public void tryToShowDebugInfo() {

		// With COUNT_CLICK_NEED at 7 this fires when six taps are already counted, so the seventh
		// tap opens the dialog and starts over at zero.
		if (clickCount >= COUNT_CLICK_NEED - 1) {

			showDebugInfo();

			clickCount = 0;
		} else {

			if (handler.hasMessages(EVENT_DEBUG_INFO)) {
				handler.removeMessages(EVENT_DEBUG_INFO);

				clickCount++;
				showClickCountToast();
			} else {
				// No pending reset message means this is the first tap or the last one was too
				// long ago, so counting restarts at one.
				clickCount = 1;
				showClickCountToast();
			}

			handler.sendEmptyMessageDelayed(EVENT_DEBUG_INFO, 500);
		}
	}

	private void showClickCountToast() {
		// Integer division makes the threshold 3, so the third tap shows 4 remaining, the fourth
		// shows 3, and so on.
		if (clickCount >= COUNT_CLICK_NEED / 2) {
			if (toast != null) {
				toast.cancel();
			}

			toast = Utils.toast(this, getString(R.string.toast_debug_info, COUNT_CLICK_NEED - clickCount), Toast.LENGTH_SHORT);
		}
	}
}
