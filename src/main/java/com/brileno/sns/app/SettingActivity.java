/*
 * Edits one multi-value profile setting. The static setting() launcher passes a key and label, and
 * onCreate shows the label and points the MultiPicker at that key. Saving sends a bundle mapping
 * the key to the picker's value to LianaiApp.saveUserInfo along with an EVENT_SET_USERINFO
 * message. The handler closes the screen when that message arrives. The progress dialog stays up
 * until then and is dismissed in onDestroy if still showing.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.brileno.sns.app.editor.MultiPicker;

/**
 * 个人信息修改
 */
public class SettingActivity extends BaseActivity {

	private static final String EXTRA_LABEL = "label";
	private static final String EXTRA_SETTING = "setting";

	private ProgressDialog mProgressDialog;

	private MultiPicker multiPicker;

	private String label;

	private String setting;

	/**
	 * The only message code the handler acts on; it closes the screen.
	 */
	private static final int EVENT_SET_USERINFO = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_SET_USERINFO:
				finish();
				break;
			}
		}
	};

	
	/**
	 * 启动设置页面
	 * @param context 所在的activity
	 * @param setting 属性名称
	 * @param label 属性标签
	 */
	public static void setting(Context context, String setting, String label) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.putExtra(EXTRA_LABEL, label);
		intent.putExtra(EXTRA_SETTING, setting);
		context.startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);

		label = getIntent().getStringExtra(EXTRA_LABEL);
		setting = getIntent().getStringExtra(EXTRA_SETTING);
		// Both extras are required; without either, the screen closes before any view is set up.
		if (setting == null || label == null) {
			// 属性名或标签为空，直接返回
			finish();
			return;
		}
		((TextView) findViewById(R.id.setting_title)).setText(label);

		multiPicker = (MultiPicker) findViewById(R.id.multi_setting_picker);
		multiPicker.setSetting(setting);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.save_settings:
			// The dialog is created once and reused on repeated taps.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.show();
			Bundle bundle = new Bundle();
			// The bundle holds only this one key, so no other setting is sent.
			bundle.putString(setting, multiPicker.getValue());
			((LianaiApp) getApplication()).saveUserInfo(bundle,
					handler.obtainMessage(EVENT_SET_USERINFO));

			break;
		}
	}
}
