/*
 * Sign-in help dialog opened from the charm row of the settings screen. Each action button does
 * its job and then dismisses the dialog; the close icon only dismisses it.
 */
package com.brileno.sns.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brileno.sns.app.data.UserInfoSettings;

public class SignHelpDialog extends Dialog implements View.OnClickListener {

	private final Context mContext;

	public SignHelpDialog(Context context) {
		super(context, R.style.dialog);
		mContext = context;
		View view = LayoutInflater.from(context).inflate(
				R.layout.settings_sign_view, null);
		setContentView(view);
		// Touches outside the dialog do not close it, so it closes through its own buttons.
		setCanceledOnTouchOutside(false);
		boolean signed = UserInfoSettings.getBooleanInfoForCurrentUser(
				"signed", false);
		// An already signed-in user sees the signed label in place of the default text.
		if (signed) {
			((TextView) view.findViewById(R.id.sign_text))
					.setText(R.string.btn_signed);
		}
		view.findViewById(R.id.close_icon).setOnClickListener(this);
		view.findViewById(R.id.btn_sign_daily).setOnClickListener(this);
		view.findViewById(R.id.btn_sign_comment).setOnClickListener(this);
		view.findViewById(R.id.btn_sign_message).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sign_daily:
			LianaiApp.getInstance().sign();
			break;
		case R.id.btn_sign_comment:
			// Opened by intent action, so the target activity is found from the action, not from a
			// class.
			mContext.startActivity(new Intent(
					"com.brileno.sns.app.PIAZZA_ALL"));
			break;
		case R.id.btn_sign_message:
			mContext.startActivity(new Intent(mContext, FilterActivity.class));
			break;
		}
		// Runs after every branch, including the close icon, which matches no case.
		dismiss();
	}

}
