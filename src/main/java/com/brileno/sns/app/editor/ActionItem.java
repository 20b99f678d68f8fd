/*
 * A settings row with a label, a marker icon and an arrow, whose click action is chosen by
 * comparing its label with localized string resources. Clearing the cache and logging out first
 * ask for confirmation through ConfirmDialog; the other labels open screens, start an upgrade
 * check or launch a share chooser. Clearing the cache shows a progress dialog until Cache.clear
 * delivers the supplied message, then toasts and dismisses it.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.About;
import com.brileno.sns.app.BlackListActivity;
import com.brileno.sns.app.ConfirmDialog;
import com.brileno.sns.app.IssueSubmitActivity;
import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.ProgressDialog;
import com.brileno.sns.app.R;
import com.brileno.sns.app.UserAgreement;
import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.http.UpgradeTask;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

public class ActionItem extends SettingsListViewItem {
	private ImageView marker;
	/**
	 * onClick matches this against localized strings, so a label equal to none of them makes the
	 * row do nothing.
	 */
	private String mLable;

	private ProgressDialog mProgressDialog;

	public ActionItem(Context context, String lable) {
		super(context);
		mLable = lable;
		TextView button = new TextView(context);
		button.setTextColor(context.getResources().getColor(R.color.black));
		button.setTextSize(TEXT_SIZE);
		button.setGravity(Gravity.LEFT);
		button.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		button.setSingleLine(true);
		button.setText(lable);
		addView(button);

		// Marker and arrow are square icons of the action-bar icon size; weight 0 keeps them fixed
		// while the label takes the remaining width.
		int iconHeight = context.getResources().getDimensionPixelSize(
				R.dimen.icon_size_action_bar);

		marker = new ImageView(context);
		marker.setImageResource(R.drawable.red_tishibiao_marker);
		addView(marker, new LinearLayout.LayoutParams(iconHeight, iconHeight, 0));

		ImageView action = new ImageView(context);
		action.setImageResource(R.drawable.right);

		addView(action, new LinearLayout.LayoutParams(iconHeight, iconHeight, 0));

		setMarker();
	}

	// The marker is currently always hidden
	private void setMarker() {
		boolean showMarker = false;
		// INVISIBLE rather than GONE keeps the marker's space in the row.
		marker.setVisibility(showMarker ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Reuses an existing dialog; dismissProgressView drops the reference after dismissing, so the
	 * next call builds a fresh one.
	 */
	private void showProgressView() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(getContext());
		}
		mProgressDialog.show();
	}

	/**
	 * If the dialog is not showing, nothing happens and the reference is kept.
	 */
	private void dismissProgressView() {
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (getContext().getString(R.string.label_clear_icon).equals(mLable)) {
			ConfirmDialog dialog = new ConfirmDialog(getContext(),
					0, R.string.confrim_clear_cache,
					new ConfirmDialog.ConfirmListener() {

						@Override
						public void onResultSet(int option, boolean confirm) {
							if (confirm) {
								showProgressView();
								// Cache.clear gets a message with code 1 for this handler; the
								// toast appears only for code 1, but the dialog is dismissed for
								// any delivered message.
								Cache.clear(getContext(), new Handler() {
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case 1:
											Utils.toast(getContext(),
													R.string.toast_clear_cache, Toast.LENGTH_SHORT);
											break;
										}
										dismissProgressView();
									};
								}.obtainMessage(1));
							}
						}
					});

			dialog.show();
		} else if (getContext().getString(R.string.label_suggest).equals(mLable)) {
			getContext().startActivity(
					new Intent(getContext(), IssueSubmitActivity.class));

		} else if (getContext().getString(R.string.label_logout).equals(mLable)) {
			ConfirmDialog dialog = new ConfirmDialog(getContext(),
					0, R.string.confrim_logout,
					new ConfirmDialog.ConfirmListener() {

						@Override
						public void onResultSet(int option, boolean confirm) {
							if (confirm) {
								// The logout event is recorded with the user info before the
								// logout call.
								StatService.trackCustomKVEvent(getContext(),
										"system_logout",
										MtaEvent.getUserInfo());

								TencentManager.getInstance().Logout();
							}
						}
					});

			dialog.show();

		} else if (getContext().getString(R.string.label_blacklist).equals(
				mLable)) {
			getContext().startActivity(
					new Intent(getContext(), BlackListActivity.class));
		} else if (getContext().getString(R.string.label_about).equals(
				mLable)) {
			getContext().startActivity(
					new Intent(getContext(), About.class));
		} else if (getContext().getString(R.string.label_agreement).equals(
				mLable)) {
			getContext().startActivity(
					new Intent(getContext(), UserAgreement.class));
		} else if (getContext().getString(R.string.label_upgrade).equals(
				mLable)) {
			new UpgradeTask(getContext(), false).check();

		} else if (getContext().getString(R.string.label_share).equals(
				mLable)) {
			// Shares plain text with the app name as subject; the share event is recorded right
			// after the chooser starts, whether or not the user picks a target.
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getString(
					R.string.app_name));
			intent.putExtra(
					Intent.EXTRA_TEXT,
					getContext().getString(R.string.message_share)
							+ "\nhttp://rc.qzone.qq.com/appsetup/mobileappdetail/?appid=YOUR_APP_ID");

			getContext().startActivity(
					Intent.createChooser(intent, getContext()
							.getString(R.string.app_name)));
			
			StatService.trackCustomKVEvent(getContext(),
					"system_share", MtaEvent.getUserInfo());

		}
	}
}
