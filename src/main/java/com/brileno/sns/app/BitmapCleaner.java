/*
 * Collects non-null bitmaps, then recycles every one and empties the list, so a later call never
 * recycles the same bitmap twice.
 */
package com.brileno.sns.app;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

public class BitmapCleaner {

	private final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
	
	public void loopBitmap(Bitmap bitmap) {
		
		if (bitmap != null) {
			bitmaps.add(bitmap);
		}
	}
	
	public void recycleBitmaps() {
		for(Bitmap bitmap : bitmaps) {
			bitmap.recycle();
		}
		bitmaps.clear();
	}
}
