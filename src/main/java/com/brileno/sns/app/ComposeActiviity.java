/*
 * Lets the user write a new post and submit it with an addActivity request. send ignores empty
 * text, shows a progress dialog and waits for the handler. On success the handler broadcasts
 * ACTIVITY_NEW and closes the screen; on failure it only hides the dialog, leaving the text in
 * place so the user can send again. Back closes the expression panel before leaving.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.brileno.sns.app.editor.ExpressionView;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.tencent.stat.StatService;

public class ComposeActiviity extends BaseActivity {

	private static final int EVENT_SUBMITTED = 1;
	private EditText textView;
	private ExpressionViewHelper mExpressionViewHelper;
	private ProgressDialog mProgressDialog;

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Removes a dialog still showing if the screen is destroyed while a submit is pending.
		dismissProgressView();
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Cast before the switch because the only message sent here is a request result.
			AsyncResult async = (AsyncResult) msg.obj;

			switch (msg.what) {
			case EVENT_SUBMITTED: {
				if (LianaiApp.getInstance().checkResponse(async)) {
					StatService.trackCustomKVEvent(ComposeActiviity.this, "piazza_submit_activity_success", MtaEvent.getUserInfo());
					sendBroadcast(new Intent("com.brileno.sns.app.ACTIVITY_NEW"));
					finish();
				}else{
					// The typed text is kept; only the dialog is removed so send can be pressed
					// again.
					dismissProgressView();
				}
				break;
			}
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_compose);

		textView = (EditText) findViewById(R.id.content_view);
		DefaultTextWatcher.watch(textView,200);
		mExpressionViewHelper = new ExpressionViewHelper(
				(ExpressionView) findViewById(R.id.expression_selector),
				textView, findViewById(R.id.btn_expression), this);
		
		StatService.trackCustomKVEvent(this, "piazza_new_activity", MtaEvent.getUserInfo());

	}

	/**
	 * Handles the back and send views; any other id is ignored.
	 */
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.back_btn:
			finish();
			break;

		case R.id.send_btn:
			send();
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
			mProgressDialog = null;
		}
	}

	@Override
	public void onBackPressed() {
		if (!mExpressionViewHelper.closeExpressionView()) {
			super.onBackPressed();
		}
	}

	private void send() {
		String content = textView.getText().toString();

		if (!TextUtils.isEmpty(content)) {
			Bundle bundle = new Bundle();
			bundle.putString("content", content);
			ConnectionManager.getInstance().requestAsync(
					"activity.do?addActivity", bundle,
					handler.obtainMessage(EVENT_SUBMITTED));
			// Shown after the request is queued and kept up until the handler either finishes the
			// screen or dismisses it.
			showProgressView();
			
			StatService.trackCustomKVEvent(this, "piazza_submit_activity", MtaEvent.getUserInfo());
		}
	}

}
