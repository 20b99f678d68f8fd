/*
 * Gives each settings row the shared setup: a full-width horizontal row with vertically centred
 * content that handles its own clicks, so subclasses must implement onClick.
 */
package com.brileno.sns.app.editor;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public abstract class SettingsListViewItem extends LinearLayout implements View.OnClickListener{
	
	protected static final int TEXT_SIZE = 15;
	
	public SettingsListViewItem(Context context) {
		super(context);
		setGravity(Gravity.CENTER_VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		setOrientation(LinearLayout.HORIZONTAL);
		setOnClickListener(this);
	}
	
}
