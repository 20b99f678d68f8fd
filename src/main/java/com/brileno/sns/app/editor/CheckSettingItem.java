/*
 * A settings row that toggles a boolean system setting: a stretching label plus a check image
 * reflecting the stored value for the key, default false. Each click records a statistics event,
 * stores the inverted value and redraws the image from storage, so the image follows what was
 * saved.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.SystemSettings;
import com.tencent.stat.StatService;

public class CheckSettingItem extends SettingsListViewItem {

	protected ImageView checkView;

	private String mSetting;

	/**
	 * ctor.
	 * 
	 * @param context
	 * @param name
	 * @param settings
	 */
	public CheckSettingItem(Context context, String name, String settings) {
		super(context);

		mSetting = settings;

		TextView label = new TextView(context);
		label.setTextColor(context.getResources().getColor(R.color.black));
		label.setTextSize(TEXT_SIZE);
		label.setGravity(Gravity.LEFT);
		label.setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
		label.setSingleLine(true);
		label.setText(name);
		addView(label);

		int iconHeight = context.getResources().getDimensionPixelSize(
				R.dimen.icon_size_action_bar);

		checkView = new ImageView(context);

		addView(checkView, new LayoutParams(iconHeight,
				iconHeight, 0));

		// Sets the initial image; the check view has none until this runs.
		updateView();
	}

	public void updateView() {
		// Reads storage on every call, so calling it after an outside change resyncs the image.
		boolean isChecked = SystemSettings.getBooleanSetting(mSetting, false);
		checkView.setImageResource(isChecked ? R.drawable.xuanze
				: R.drawable.xuanze_weixuanze);
	}

	@Override
	public void onClick(View v) {
		// Put reverse value under setting
		StatService.trackCustomKVEvent(getContext(),
				"system_notification", MtaEvent.getUserInfo());
		SystemSettings.putSetting(mSetting,
				!SystemSettings.getBooleanSetting(mSetting, false));
		updateView();
	}

}
