/*
 * Lets the user pick a date and returns it to the caller through setResult under EXTAR_DATE. An
 * optional EXTAR_DEFAULT extra in milliseconds presets the picker; zero or a missing extra leaves
 * the picker's own starting value.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brileno.sns.app.editor.DatePicker;

public class DateSelectActivity extends BaseActivity {

	public static final String EXTAR_DATE = "date";
	public static final String EXTAR_DEFAULT = "default";
	private long defaultTime;
	private DatePicker birthdayPicker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_date_menu);

		defaultTime = getIntent().getLongExtra(EXTAR_DEFAULT, 0);

		createDateAction();
	}

	private void createDateAction() {
		
		birthdayPicker = (DatePicker) findViewById(R.id.birthday_picker);
		
		// the picker takes seconds, the extra is in milliseconds
		if (defaultTime > 0) {
			birthdayPicker.setValue(defaultTime / 1000);
		}
		
		findViewById(R.id.action_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				onResultSet();

			}
		});

	}

	protected void onResultSet() {
		Intent intent = new Intent();
		// Returns getValue() as it is, with no conversion back to milliseconds, unlike the input,
		// which was divided by 1000.
		intent.putExtra(EXTAR_DATE, birthdayPicker.getValue());
		setResult(RESULT_OK, intent);
		finish();
	}
}
