package com.brileno.sns.app;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the user agreement; the text is the string user_agreement, set by the layout.
 */
public class UserAgreement extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_agreement);
	}

	/**
	 * Only back_btn is handled; other ids are ignored.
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
