// Stand-in for the Aviary photo editor's FeatherActivity: edits nothing and returns the given
// picture unchanged (RESULT_OK, data = the incoming Uri).
package com.aviary.android.feather;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FeatherActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.setData(getIntent().getData());
		setResult(RESULT_OK, result);
		finish();
	}
}
