package com.brileno.sns.app;

import android.os.Bundle;
import android.view.View;

/**
 * System settings: the notification switches and the action rows (cache, feedback, blacklist,
 * about, agreement, upgrade, share, logout). The rows come from the SettingsListViews of the
 * layout and handle their own clicks.
 */
public class SystemSettingsActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_settings);
	}

	/**
	 * Only back_btn is handled here; the settings rows take their own clicks.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		default:
			break;
		}
	}
}
