/*
 * A read-only variant of the setting row: it hides the action arrow and leaves setValue,
 * updateView and onClick empty, so stored values and clicks are ignored. Text arrives only through
 * setInfo.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.text.Html;
import android.view.View;

import com.brileno.sns.app.ExpressionUtil;
import com.brileno.sns.app.data.Settings;

public class BaseInfoItem extends BaseSettingItem {

	/**
	 * ctor.
	 * 
	 * @param context
	 * @param name
	 * @param settings
	 */
	public BaseInfoItem(Context context, String name, String settings) {
		// The superclass constructor calls updateView, which is empty here, so the value stays
		// blank until setInfo is called.
		super(context, name, settings);
		setActionable(false);
	}

	/**
	 * @param clickable
	 */
	public void setActionable(boolean clickable) {
		if (actionIcon != null) {
			actionIcon.setVisibility(clickable ? View.VISIBLE : View.GONE);
		}
	}

	public void setValue(String value) {

	}

	public void updateView() {

	}

	public void onClick(View v) {
	}

	/**
	 * OTHER-type settings are rendered as HTML with expressions; a null text shows the hint set by
	 * the superclass.
	 */
	void setInfo(String infoItem) {
		if (Settings.getSettingsType(mSetting) == Settings.Type.OTHER
				&& infoItem != null) {
			valueView.setText(
					ExpressionUtil.getExpressionString(getContext(),
							Html.fromHtml(infoItem)));
		} else {
			valueView.setText(infoItem);
		}
	}

	public String getKey() {
		return mSetting;
	}
}
