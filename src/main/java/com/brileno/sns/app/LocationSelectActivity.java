/*
 * Screen showing a LocationPicker; tapping the OK action returns the picker's value under
 * "location" with RESULT_OK and closes.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.brileno.sns.app.editor.LocationPicker;

public class LocationSelectActivity extends BaseActivity {

	private LocationPicker locationPicker;

	public static final String EXTAR_LOCATION = "location";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_location_menu);
		createLocationAction();
	}

	private void createLocationAction() {

		locationPicker = (LocationPicker) findViewById(R.id.location_picker);
		findViewById(R.id.action_ok).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onResultSet();

					}
				});
	}

	/**
	 * The only place a result is set; leaving the screen any other way keeps the default
	 * RESULT_CANCELED with no data.
	 */
	protected void onResultSet() {
		Intent result = new Intent();
		result.putExtra(EXTAR_LOCATION, locationPicker.getValue());
		setResult(RESULT_OK, result);
		finish();
	}

}
