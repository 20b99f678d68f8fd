/*
 * A profile setting row made of a label, a value text and an arrow, whose value comes from the
 * current user's stored info for the key mSetting. Multi-choice settings and the shortnote and
 * content keys stack the label above the value; other keys place a fixed-width label beside the
 * value. Clicking an editable key opens the billing list for isVip, a confirmation for sex, or the
 * editor matching the setting type. Non-editable keys hide the arrow and ignore clicks.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.BillingList;
import com.brileno.sns.app.ConfirmDialog;
import com.brileno.sns.app.ExpressionUtil;
import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.R;
import com.brileno.sns.app.SettingActivity;
import com.brileno.sns.app.SettingMenuActivity;
import com.brileno.sns.app.data.Settings;
import com.brileno.sns.app.data.UserInfoSettings;

public class BaseSettingItem extends SettingsListViewItem {
	protected TextView valueView;
	private TextView labelView;
	protected ImageView actionIcon;
	/**
	 * Label width in pixels for the side-by-side layout, so values start at the same position
	 * across rows.
	 */
	private static final int LABEL_SIZE = 200;
	protected String mSetting;
	private String mLabel;

	/**
	 * ctor.
	 * 
	 * @param context
	 * @param label
	 * @param settings
	 */
	public BaseSettingItem(Context context, String label, String settings) {
		super(context);
		mSetting = settings;
		mLabel = label;
		labelView = new TextView(context);
		labelView.setTextColor(context.getResources().getColor(R.color.black));
		labelView.setTextSize(TEXT_SIZE);
		labelView.setSingleLine(true);
		labelView.setText(label);

		int iconHeight = context.getResources().getDimensionPixelSize(
				R.dimen.icon_size_action_bar);

		actionIcon = new ImageView(context);
		actionIcon.setImageResource(R.drawable.right);

		valueView = new TextView(context);
		valueView.setTextColor(context.getResources().getColor(R.color.black));
		valueView.setTextSize(15);
		// The hint shows whenever setValue receives null.
		valueView.setHint(R.string.hint_empty);
		valueView
				.setTextColor(getContext().getResources().getColor(R.color.blue));
		if (Settings.getSettingsType(mSetting) == Settings.Type.MULTICHOOSE ||
				"shortnote".equals(settings) || "content".equals(settings)){
			LinearLayout container = new LinearLayout(getContext());
			container.setOrientation(LinearLayout.VERTICAL);
			container.setPadding(20, 0, 0, 0);		
			container.addView(labelView, 
					new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			container.addView(valueView, 
					new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			addView(container,
					new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
			
			
			addView(actionIcon, new LayoutParams(iconHeight,
					iconHeight, 0));
			if (!UserInfoSettings.isEditable(mSetting)) {
				// INVISIBLE keeps the arrow's space, so the row keeps the same layout as editable
				// rows.
				actionIcon.setVisibility(INVISIBLE);
			}
		} else {
			labelView.setGravity(Gravity.CENTER);
			addView(labelView, new LayoutParams(LABEL_SIZE,
					LayoutParams.WRAP_CONTENT));
			valueView.setGravity(Gravity.CENTER);
			addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, 1.0f));
			addView(actionIcon, new LayoutParams(iconHeight,
					iconHeight, 0));
	
			if (!UserInfoSettings.isEditable(mSetting)) {
				actionIcon.setVisibility(INVISIBLE);
			}
		}
		// Runs from the constructor, so subclass overrides execute before the subclass's own
		// fields are set.
		updateView();
	}

	public void setValue(String value) {
		// A missing value on a necessary setting turns the label red; any other case resets it to
		// black.
		if (value == null && UserInfoSettings.isNecessary(mSetting)) {
			labelView.setTextColor(getResources().getColor(R.color.red));
		} else {
			labelView.setTextColor(getResources().getColor(R.color.black));
		}
		if (Settings.getSettingsType(mSetting) == Settings.Type.OTHER && value != null) {
			valueView.setText(ExpressionUtil.getExpressionString(getContext(), Html.fromHtml(value)));
		} else {
			valueView.setText(value);
		}
	}

	public void updateView() {
		// isVip is stored as a boolean and shown as a status string, treated as normal when unset;
		// other keys show the stored string as is.
		if ("isVip".equals(mSetting)) {
			boolean isVip = UserInfoSettings.getBooleanInfoForCurrentUser(
					mSetting, false);
			setValue(getContext().getString(
					isVip ? R.string.status_vip : R.string.status_normal));
		} else {
			setValue(UserInfoSettings.getCurrentUserInfo(mSetting));
		}
	}

	@Override
	public void onClick(View v) {
		if (UserInfoSettings.isEditable(mSetting)) {
			if ("isVip".equals(mSetting)) {
				getContext().startActivity(
						new Intent(getContext(), BillingList.class));
			} else if ("sex".equals(mSetting)) {
				changeSex();
			} else {
                // Multi-choice settings open SettingActivity, others SettingMenuActivity, each
                // given the key and the label.
                if (Settings.getSettingsType(mSetting) == Settings.Type.MULTICHOOSE) {
                    SettingActivity.setting(getContext(), mSetting, mLabel);
                } else {
				    SettingMenuActivity.setting(getContext(), mSetting, mLabel);
                }
			}
		}
	}

	private void changeSex() {
		// Nothing changes if the user cancels; on confirm, changeSex is called with null.
		ConfirmDialog dialog = new ConfirmDialog(getContext(),
				0, R.string.confrim_change_sex,
				new ConfirmDialog.ConfirmListener() {

					@Override
					public void onResultSet(int option, boolean confirm) {
						// If the current user confirmed
						if (confirm) {
							LianaiApp.getInstance().changeSex(null);
						}
					}
				});

		dialog.show();
	}
}
