package com.brileno.sns.app;

import android.app.ListActivity;
import android.os.Bundle;

/**
 * Base of the app's list screens: holds the bitmaps they decode until the screen is destroyed.
 */
public class BaseListActivity extends ListActivity {
	protected BitmapCleaner mBitmapCleaner;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so it is never null once the subclass's own onCreate code
		// runs.
		mBitmapCleaner = new BitmapCleaner();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycled after super.onDestroy, so nothing on this screen may draw these bitmaps
		// afterwards.
		mBitmapCleaner.recycleBitmaps();
	}

	/**
	 * Finishes the screen, with the slide transition when anim is set.
	 */
	public void finish(boolean anim) {
		super.finish();
		if (anim) {
			// Must come right after finish() to change the transition of this closing.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
		}
	}
}
