/*
 * Offers delete and cancel for one activity received as a serialized extra. Delete sends an
 * asynchronous request whose reply comes back to the handler as EVENT_DELETED, with a progress
 * dialog shown in between. On a successful response the activity is broadcast with
 * ACTION_ACTIVITY_DELETED so open lists can drop it, and the screen closes. On a failed response
 * only the dialog is dismissed and the screen stays open.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.ConnectionManager;

public class ActivityOptions extends BaseActivity {

	private static final int EVENT_DELETED = 1;
	private ActivityInfo activity;
	
	private ProgressDialog mProgressDialog;
	
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case EVENT_DELETED:
				dismissProgressView();

				if (LianaiApp.getInstance().checkResponse((AsyncResult) msg.obj)) {
					Intent intent = new Intent(AppConstants.ACTION_ACTIVITY_DELETED);
					intent.putExtra(AppConstants.EXTRA_ACTIVITY, activity);
					sendBroadcast(intent);
					finish();
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_activity_option_menu);
		
		activity = (ActivityInfo) getIntent().getSerializableExtra(AppConstants.EXTRA_ACTIVITY);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_delete:
			delete();
			break;
			
		case R.id.action_cancel:
			finish();
			break;
			
		default:
			break;
		}
	}

	private void showProgressView() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.show();
	}

	private void dismissProgressView() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			// Clearing the field makes the next showProgressView build a fresh dialog.
			mProgressDialog = null;
		}
	}
	
	private void delete() {
		Bundle bundle = new Bundle();
		bundle.putString("activityid", activity.getActivityId());
		ConnectionManager.getInstance().requestAsync("activity.do?delActivity", bundle, handler.obtainMessage(EVENT_DELETED));
		// The reply arrives as a message through the handler, so it is processed only after this
		// method returns, and the dialog is already showing by then.
		showProgressView();
	}
}
