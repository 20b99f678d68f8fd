/*
 * Shows one drawable tip full screen, as passed by showTip, and closes on a click, on pause, or
 * when no image can be decoded.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.brileno.sns.app.utils.BitmapUtils;

public class TipActivity extends BaseActivity {
	private static final String EXTRA_RES = "tipRes";

	public static void showTip(Context context, int tipRes) {
		Intent intent = new Intent(context, TipActivity.class);
		intent.putExtra(EXTRA_RES, tipRes);
		context.startActivity(intent);
	}

	private ImageView tipView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_layout);

		tipView = (ImageView) findViewById(R.id.tip_view);

		Bitmap b = null;
		// An id of 0 or less skips decoding, so the bitmap stays null and the activity finishes at
		// once.
		final int res = getIntent().getIntExtra(EXTRA_RES, 0);
		if (res > 0) {
			// The decode is bounded to a size of 800.
			b = BitmapUtils.decodeResource(this, res, 800.0F);
			tipView.setImageBitmap(b);
		}

		if (b == null) {
			finish();
		}
	}

	public void onClick(View v) {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause means the tip never stays on the back stack after the user leaves it.
		finish();
	}
}
