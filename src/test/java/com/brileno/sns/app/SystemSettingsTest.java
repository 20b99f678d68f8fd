/*
 * Robolectric tests that sign in, open the system-settings screen from the profile tab and check
 * what each row does. The switches flip stored booleans, the cache row empties Cache, About,
 * agreement and share open their screens or intents, the suggestion form posts a problem with its
 * picture, the blacklist takes an account off, and upgrade installs a newer APK. Each test checks
 * the app side through shadowed toasts, dialogs and started intents, and the server side through
 * the inherited data and server fields or direct posts. systemSettings is the shared first step
 * and needs the MainTabActivity that signIn returned.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.ListView;

import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.server.ProfileProbe;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** System settings and what its rows open (issue 9, job 6). */
public class SystemSettingsTest extends ProfileTestCase {

	/** SystemSettingsActivity, opened from the profile tab. */
	private static Activity systemSettings(MainTabActivity main) throws Exception {
		SettingsActivity p = profileTab(main);
		// Empties the queue of activities already recorded as started by sign-in or the tab, so
		// only the one started by the following click is left in it.
		shadowOf(main).clearNextStartedActivities();
		p.findViewById(R.id.system_settings).performClick();
		return opened(p, main);
	}

	private static String label(int id) {
		return app().getString(id);
	}

	private static String dialogText() {
		// Joins every text of the latest dialog with "|", so a test can look for a message with
		// contains whichever view holds it; there must be a dialog, or getWindow is called on
		// null.
		return String.join("|", texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
	}

	@Test
	public void switchesAreStoredAndTheRowsOpenTheirScreens() throws Exception {
		MainTabActivity main = signIn();
		Activity sys = systemSettings(main);
		String[] labels = { "新消息通知", "新好友通知", "声音", "振动" };
		String[] keys = { "nitify_new_message", "nitify_new_friend", "ring", "vibrate" };
		// Both reads use the default false, so a key that was missing before the click and stored
		// as true after it still counts as flipped.
		for (int i = 0; i < keys.length; i++) {
			boolean was = SystemSettings.getBooleanSetting(keys[i], false);
			item(sys, labels[i]).performClick();
			assertNotEquals(was, SystemSettings.getBooleanSetting(keys[i], false));
		}

		String url = server.staticUrl("cached");
		// The entry must be in the cache before the clear row is used, or the assertNull below
		// would pass without anything being cleared.
		Cache.load(url, null);
		waitUntil(() -> Cache.load(url) != null);
		item(sys, label(R.string.label_clear_icon)).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		// The clear-cache toast is taken as the sign that clearing is done, so the cache is
		// checked only after it shows.
		waitUntil(() -> label(R.string.toast_clear_cache).equals(ShadowToast.getTextOfLatestToast()));
		assertNull(Cache.load(url));

		Activity about = tapRow(sys, main, label(R.string.label_about));
		assertEquals("版本 1.0", text(about, R.id.versin_view));
		// After the third tap the toast asks for four more (3 + 4 = 7), and after the seventh a
		// dialog shows the debug text built from "1.0_01_1_release" and "local".
		for (int i = 1; i <= 7; i++) {
			about.findViewById(R.id.info_pannel).performClick();
			if (i == 3) {
				assertEquals("再点4次查看调试信息", ShadowToast.getTextOfLatestToast());
			}
		}
		assertTrue(dialogText().contains(app().getString(R.string.message_debug_info, "1.0_01_1_release", "local")));

		assertTrue(texts(tapRow(sys, main, label(R.string.label_agreement))).contains(label(R.string.user_agreement)));

		item(sys, label(R.string.label_share)).performClick();
		// The chooser is started from the settings activity, and the ACTION_SEND it wraps is its
		// EXTRA_INTENT.
		Intent chooser = shadowOf(sys).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(label(R.string.message_share)));
	}

	@Test
	public void issueIsRefusedWithoutContentAndSentWithItsPicture() throws Exception {
		MainTabActivity main = signIn();
		Activity issue = tapRow(systemSettings(main), main, label(R.string.label_suggest));
		// Saving with no content must only raise the no-content toast.
		issue.findViewById(R.id.save_settings).performClick();
		assertEquals(label(R.string.toast_no_issue_content), ShadowToast.getTextOfLatestToast());

		((android.widget.EditText) issue.findViewById(R.id.issue_content)).setText("消息太慢了");
		((android.widget.EditText) issue.findViewById(R.id.qq)).setText("12345");
		issue.findViewById(R.id.add_icon).performClick();
		// Robolectric does not run the started picker, so it is launched by hand with the same
		// intent, and its result is handed back to the issue screen with receiveResult.
		ShadowActivity.IntentForResult add = shadowOf(issue).getNextStartedActivityForResult();
		Activity select = launch(ImageSelectActivity.class, add.intent);
		choose(R.string.action_select_image);
		File picture = picture("issue");
		pickAndEdit(select, picture);
		assertTrue(select.isFinishing());
		shadowOf(issue).receiveResult(add.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
		issue.findViewById(R.id.save_settings).performClick();
		waitUntil(issue::isFinishing);

		JSONArray problems = ProfileProbe.problems(data, ME);
		assertEquals(1, problems.length());
		JSONObject problem = problems.getJSONObject(0);
		assertEquals("消息太慢了", problem.getString("content"));
		assertEquals("12345", problem.getString("qq"));
		assertEquals(Build.MODEL, problem.getString("model"));
		// The server must hold exactly one problem with the typed content, the QQ number, the
		// device model and a stored image byte-for-byte equal to the chosen picture.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), server.file(problem.getString("imageFile")));
	}

	@Test
	public void blacklistShowsBlockedAccountsAndTakesThemOff() throws Exception {
		register(BO, "波波", 0);
		MainTabActivity main = signIn();
		// The block is made on the server before the screen opens, so the list can only show the
		// account by loading it from the server.
		post(ME, "set.do?addBlack", "blackids", BO);
		Activity list = tapRow(systemSettings(main), main, label(R.string.label_blacklist));
		waitUntil(() -> texts(list).contains("波波"));
		assertTrue(UserInfoSettings.getCurrentUserInfo(UserInfoSettings.CACHE_BLACKLIST).contains(BO));
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The list's rows are built only after populateItems, so getChildAt(0) has a row to click.
		shadowOf(rows).populateItems();
		rows.getChildAt(0).findViewById(R.id.del_btn).performClick();
		waitUntil(() -> !texts(list).contains("波波"));
		// A total of 0 from the server shows that the removal reached the server, not only the
		// screen.
		assertEquals(0, post(ME, "set.do?blacklist").getJSONObject("results").getInt("total"));
	}

	@Test
	public void upgradeIsOfferedOnlyForANewerVersion() throws Exception {
		MainTabActivity main = signIn();
		Activity sys = systemSettings(main);
		item(sys, label(R.string.label_upgrade)).performClick();
		// With no newer version offered, the upgrade row only gives the latest-version toast.
		waitUntil(() -> label(R.string.toast_latest_version).equals(ShadowToast.getTextOfLatestToast()));

		data.offerVersion(2);
		item(sys, label(R.string.label_upgrade)).performClick();
		// The null check comes first because dialogText reads the latest dialog without checking
		// it; the message must end with "\n版本 2" for the offered version 2.
		waitUntil(() -> ShadowDialog.getLatestDialog() != null
				&& dialogText().contains(label(R.string.message_upgrade) + "\n版本 2"));
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		// The one-element array lets the lambda store the install intent it finds for use after
		// the wait.
		Intent[] install = new Intent[1];
		waitUntil(() -> (install[0] = shadowOf(app()).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		File apk = new File(install[0].getData().getPath());
		assertTrue(apk.getPath().startsWith(AppConstants.UPGRADE_DIRECTORY));
		JSONObject version = post(ME, "update.do").getJSONObject("results").getJSONObject("result");
		// The installed file must hold the same bytes as the file behind the downloadLink that
		// update.do now returns.
		assertArrayEquals(server.file(version.getString("downloadLink")), Files.readAllBytes(apk.toPath()));
	}
}
