package com.brileno.sns.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.aviary.android.feather.FeatherActivity;
import com.brileno.sns.app.editor.SettingsListViewItem;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Helpers of the own profile's tests (issue 9). */
public abstract class ProfileTestCase extends AppTestCase {
	/**
	 * Named by the letters only; nothing in this file reads it.
	 */
	protected static final String BO = "bo";

	/** The profile tab of the main screen, once its first sync has shown the nickname. */
	protected static SettingsActivity profileTab(MainTabActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.btn_setting)).setChecked(true);
		// tab(main) returns the checked tab's activity, so the radio button must be checked first.
		SettingsActivity p = (SettingsActivity) tab(main);
		// Lets the tab's timed work run before polling. An empty name view means the first sync
		// has not landed yet.
		runFor(2100);
		waitUntil(() -> text(p, R.id.name_view).length() > 0);
		return p;
	}

	/**
	 * The id must name a TextView on this activity, or the cast or the lookup fails.
	 */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The settings row with this label. */
	protected static SettingsListViewItem item(Activity a, String label) {
		return item(a.getWindow().getDecorView(), label);
	}

	/**
	 * Depth-first, in child order, so the first row whose first text equals the label wins.
	 * Returns null when none matches.
	 */
	private static SettingsListViewItem item(View view, String label) {
		if (view instanceof SettingsListViewItem && texts(view).get(0).equals(label)) {
			return (SettingsListViewItem) view;
		}
		// The instanceof test in the condition makes leaves end the loop without a cast.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			SettingsListViewItem found = item(((ViewGroup) view).getChildAt(i), label);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The activity a tab's screen started (a tab's child starts through its parent). */
	protected static Activity opened(Activity from, MainTabActivity main) throws Exception {
		Activity a = next(from);
		// A tab's child starts activities through its parent, so when the screen itself started
		// nothing, the main activity is asked.
		return a != null ? a : next(main);
	}

	/** Taps a settings row and returns the screen it opens, laid out (pickers take their values then). */
	protected static Activity tapRow(Activity a, MainTabActivity main, String label) throws Exception {
		// The row must exist; item returns null for an unknown label.
		item(a, label).performClick();
		Activity opened = opened(a, main);
		runFor(100);
		return opened;
	}

	/** Brings a tab's screen back to the front, as after a screen it opened closes. */
	protected static void resume(Activity a) {
		// Drives onResume directly, without a pause first. The wait matches profileTab's, so the
		// resume's sync can land.
		new Instrumentation().callActivityOnResume(a);
		runFor(2100);
	}

	/** A picture file (a placeholder PNG of the server). */
	protected static File picture(String name) throws Exception {
		// One file per name in the cache dir; asking for the same name again overwrites it.
		File f = new File(app().getCacheDir(), name + ".png");
		try (InputStream in = new URL(server.staticUrl(name)).openStream()) {
			Files.write(f.toPath(), in.readAllBytes());
		}
		return f;
	}

	/** Chooses an action of ImageSelectActivity's dialog. */
	protected static void choose(int label) {
		// Only the most recently shown dialog is searched, so ImageSelectActivity's dialog must be
		// the last one shown.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (app().getString(label).equals(list.getAdapter().getItem(i).toString())) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		// No item's text equals the label's string.
		throw new AssertionError("no action " + app().getString(label));
	}

	/** Answers the picker an activity started with a picture, then runs the editor stand-in. */
	protected static void pickAndEdit(Activity a, File picture) throws Exception {
		// Each call takes the next started-for-result intent in order, so the picker's request
		// must be taken before edit takes the editor's.
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		edit(a);
	}

	/** Runs the photo editor stand-in the activity started and hands its answer back. */
	protected static void edit(Activity a) throws Exception {
		ShadowActivity.IntentForResult f = shadowOf(a).getNextStartedActivityForResult();
		// The editor runs on the very intent the activity sent. Its result intent is handed back
		// as RESULT_OK whatever result code it set.
		Activity editor = launch(FeatherActivity.class, f.intent);
		shadowOf(a).receiveResult(f.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
	}

	/** Gives a gift through a paid gift order of the server. */
	protected static void giveGift(String from, String to, String giftid) throws Exception {
		// The order number sits under results.result. String.valueOf accepts it as a number or as
		// a string.
		Object n = post(from, "order.do?applyPayGift", "giftid", giftid, "userid", to).getJSONObject("results")
				.getJSONObject("result").get("ordernum");
		// The order is marked paid before the follow-up request is sent.
		server.markPaid(String.valueOf(n));
		post(from, "gift.do?getGiftLib");
	}

	/** The device's media scanner, which the framework asks when a camera intent names a file. */
	public static class MediaScanner extends android.content.ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers any call with the file at the path given as arg, under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		// nothing else of it is asked
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}
}
