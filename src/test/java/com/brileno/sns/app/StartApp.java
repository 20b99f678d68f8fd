package com.brileno.sns.app;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app under Robolectric as the system would, against the replacement server
 * on loopback. It launches the manifest's launcher activity (or the one named by the system
 * property start.activity), lets its clock run, starts each activity and service the app asks
 * for (a TabActivity's current tab too), and for every screen it reaches writes target/screens/NN-Name.png and prints its texts.
 *
 * mvn -B test -Dtest=StartApp [-Dstart.activity=com.example.dns.MainActivity]
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {
	/**
	 * Running count behind the NN prefix of each file name.
	 */
	private int screens;

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		List<ResolveInfo> launchers = app().getPackageManager().queryIntentActivities(main, 0);
		// When several activities match, the first launcher is taken.
		String name = System.getProperty("start.activity", launchers.get(0).activityInfo.name);
		main.setClassName(app(), name);
		Activity current = launch(Class.forName(name).asSubclass(Activity.class), main);
		shot(current);
		// Stops after three rounds in a row that start no new activity. Each round runs the clock
		// 1 s and sleeps 300 ms of real time for work off the main looper.
		for (int idle = 0; idle < 3;) {
			runFor(1000);
			Thread.sleep(300);
			startServices();
			Activity next = next(current);
			if (next == null) {
				idle++;
			} else {
				current = next;
				shot(current);
				idle = 0;
			}
		}
	}

	private void shot(Activity activity) throws Exception {
		if (activity instanceof TabActivity) {
			// A TabActivity's current tab gets its own shot, before the whole window.
			shot(tab((TabActivity) activity));
		}
		View root = activity.getWindow().getDecorView();
		// A fixed 480×800 frame so every shot has the same size.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, String.format("%02d-%s.png", ++screens, activity.getClass().getSimpleName()));
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality argument has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("== " + activity.getClass().getName() + " -> " + file);
		System.out.println("   " + texts(activity));
	}
}
