/*
 * Exercises the media of the signed-in user's profile tab: the avatar and the photo slots through
 * ImageSelectActivity, and the voice note through SoundRecorder. Pictures come from the picker or
 * a simulated camera and pass through the editor. Each upload is checked byte for byte against the
 * file the test server stored, then against the local settings after the tab resumes. Recording is
 * faked by writing bytes of a chosen size into the cache file that the recorder creates, with
 * ShadowMediaPlayer reporting a 3000 ms duration for playback. Failed uploads are forced by
 * pointing the sns.cos property at a closed port.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brileno.sns.app.data.UserInfoSettings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Photos and the voice note of the own profile (issue 9, jobs 3 and 4). */
public class ProfileMediaTest extends ProfileTestCase {

	/** Taps the first photo slot of the profile's pager and returns the ImageSelectActivity. */
	private static Activity slot(SettingsActivity p, MainTabActivity main) throws Exception {
		((ViewGroup) p.findViewById(R.id.icon_views)).getChildAt(0).findViewById(R.id.icon_btn).performClick();
		// The slot's button starts ImageSelectActivity, which is returned as the activity opened
		// from the profile.
		return opened(p, main);
	}

	@Test
	public void avatarFromThePickerIsUploadedAndShown() throws Exception {
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		// The centre icon edits the avatar, not a photo slot.
		p.findViewById(R.id.center_icon_btn).performClick();
		Activity select = opened(p, main);
		choose(R.string.action_select_image);
		File avatar = picture("avatar");
		pickAndEdit(select, avatar);
		waitUntil(select::isFinishing);

		// The server's figureurl must point to a file with exactly the picked bytes.
		String url = profile(ME, ME).getJSONObject("userInfo").getString("figureurl");
		assertArrayEquals(Files.readAllBytes(avatar.toPath()), server.file(url));
		// The tip view is expected to be visible right after the upload, before the tab resumes.
		assertEquals(View.VISIBLE, p.findViewById(R.id.tip).getVisibility());
		// Only after resume is the stored figureurl expected to match the server's.
		resume(p);
		waitUntil(() -> url.equals(UserInfoSettings.getCurrentUserInfo("figureurl")));
		ImageView head = (ImageView) p.findViewById(R.id.center_icon);
		// A created-from resource id of -1 means the image view no longer holds a drawable loaded
		// from a resource.
		waitUntil(() -> shadowOf(head.getDrawable()).getCreatedFromResId() == -1);
	}

	@Test
	public void photoSlotIsFilledFromTheCameraReplacedViewedAndDeleted() throws Exception {
		// The camera path needs a MediaStore provider, so MediaScanner is registered under its
		// authority.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		Activity select = slot(p, main);
		choose(R.string.action_take_picture);
		ShadowActivity.IntentForResult camera = shadowOf(select).getNextStartedActivityForResult();
		// The camera intent names the output file in EXTRA_OUTPUT, and the test writes the shot
		// there in the camera's place.
		File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(shot.toPath(), Files.readAllBytes(picture("shot").toPath()));
		// the system took the screen down while the camera was open, and makes it again for the result
		Bundle saved = new Bundle();
		// The result below is delivered with null data, so the rebuilt activity has only this
		// saved state to find the pending file.
		new Instrumentation().callActivityOnSaveInstanceState(select, saved);
		select = Robolectric.buildActivity(ImageSelectActivity.class, select.getIntent()).setup(saved).get();
		shadowOf(select).callOnActivityResult(ImageSelector.REQUEST_TAKE_PIC, Activity.RESULT_OK, null);
		edit(select);
		waitUntil(select::isFinishing);
		JSONArray photos = profile(ME, ME).getJSONArray("userPhotos");
		// Exactly one photo on the server, holding the shot's bytes.
		assertEquals(1, photos.length());
		assertArrayEquals(Files.readAllBytes(shot.toPath()), server.file(photos.getJSONObject(0).getString("photo_url")));
		resume(p);
		waitUntil(() -> UserInfoSettings.getCurrentUserInfo("icons") != null);

		// Tapping the same filled slot again replaces its picture: the count stays 1 and the
		// photo_id is kept.
		select = slot(p, main);
		choose(R.string.action_select_image);
		pickAndEdit(select, picture("other"));
		waitUntil(select::isFinishing);
		JSONArray replaced = profile(ME, ME).getJSONArray("userPhotos");
		assertEquals(1, replaced.length());
		assertEquals(photos.getJSONObject(0).getString("photo_id"), replaced.getJSONObject(0).getString("photo_id"));
		resume(p);
		String url = replaced.getJSONObject(0).getString("photo_url");
		// The local icons setting holds slot=url; entries, here only slot 1.
		waitUntil(() -> ("1=" + url + ";").equals(UserInfoSettings.getCurrentUserInfo("icons")));

		select = slot(p, main);
		choose(R.string.action_open_image);
		Activity view = next(select);
		assertTrue(view instanceof ImageViewActivity);
		// The viewer gets an images array with null at 0 and the photo url at 1, plus index 1,
		// matching slot numbers that start at 1.
		assertEquals(Arrays.asList(null, url), Arrays.asList(view.getIntent().getStringArrayExtra("images")));
		assertEquals(1, view.getIntent().getIntExtra("index", 0));

		select = slot(p, main);
		choose(R.string.action_delete_image);
		// Deleting empties the server's list, and after resume the icons setting is cleared.
		waitUntil(select::isFinishing);
		assertEquals(0, profile(ME, ME).getJSONArray("userPhotos").length());
		resume(p);
		waitUntil(() -> UserInfoSettings.getCurrentUserInfo("icons") == null);
	}

	/** Holds the record button as long as it takes to record these bytes. */
	private static void record(SoundRecorder r, int size) throws Exception {
		View button = r.findViewById(R.id.record_btn);
		// The files already in the cache are noted so the new recording file can be told apart.
		List<File> before = Arrays.asList(r.getCacheDir().listFiles());
		// Pressing down starts the recording, and the new file ending in amr is looked for right
		// after.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		File newest = null;
		for (File f : r.getCacheDir().listFiles()) {
			if (f.getName().endsWith("amr") && !before.contains(f)) {
				newest = f;
			}
		}
		// The file is filled with size copies of (byte) size, so the upload can be matched later;
		// for 2048 that byte is 0.
		byte[] sound = new byte[size];
		Arrays.fill(sound, (byte) size);
		Files.write(newest.toPath(), sound);
		// Releasing the button ends the recording, and the recorder then accepts or refuses the
		// clip.
		button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	@Test
	public void voiceNoteIsRecordedPlayedSentAndHeard() throws Exception {
		// Every media source reports 3000 ms, which the duration view shows as 3" and counts down
		// once a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		register(BO, "波波", 0);
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		p.findViewById(R.id.yuyin_icon).performClick();
		SoundRecorder r = (SoundRecorder) opened(p, main);
		// With no saved note the player part is gone.
		assertEquals(View.GONE, r.findViewById(R.id.sound_player).getVisibility());
		record(r, 1500);
		// Rerecording drops the first clip and brings the recorder back.
		r.findViewById(R.id.rerecord_btn).performClick();
		assertEquals(View.VISIBLE, r.findViewById(R.id.sound_recorder).getVisibility());
		record(r, 2048);
		assertEquals(View.VISIBLE, r.findViewById(R.id.send_record_btn).getVisibility());
		r.findViewById(R.id.play_btn).performClick();
		// After 10 ms of playback the view reads 3", and after a further second it reads 2".
		runFor(10);
		assertEquals("3\"", text(r, R.id.duration));
		runFor(1000);
		assertEquals("2\"", text(r, R.id.duration));
		r.findViewById(R.id.send_record_btn).performClick();
		waitUntil(r::isFinishing);

		// BO fetches ME's profile, so the note is checked as another user hears it: the url, the
		// hasSoundnote flag and the second recording's 2048 bytes.
		JSONObject heard = profile(BO, ME);
		String url = heard.getJSONObject("userDetail").getString("soundnote");
		assertTrue(heard.getJSONObject("userInfo").getBoolean("hasSoundnote"));
		byte[] sent = new byte[2048];
		Arrays.fill(sent, (byte) 2048);
		assertArrayEquals(sent, server.file(url));
		assertEquals(url, UserInfoSettings.getCurrentUserInfo("soundnote"));

		// A fresh recorder with a note saved opens in player mode, without the send button.
		SoundRecorder player = launch(SoundRecorder.class);
		assertEquals(View.VISIBLE, player.findViewById(R.id.sound_player).getVisibility());
		assertEquals(View.GONE, player.findViewById(R.id.send_record_btn).getVisibility());
		player.findViewById(R.id.play_btn).performClick();
		waitUntil(() -> "3\"".equals(text(player, R.id.duration)));
	}

	@Test
	public void shortRecordingIsRefusedAndAFailedUploadClosesTheRecorder() throws Exception {
		signIn();
		SoundRecorder r = launch(SoundRecorder.class);
		// 1000 bytes are refused with toast_record_error, and the recorder stays up.
		record(r, 1000);
		assertEquals(app().getString(R.string.toast_record_error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, r.findViewById(R.id.sound_recorder).getVisibility());
		record(r, 2048);
		// closedPort gives a base where no server listens, and sns.cos is restored in finally so
		// later uploads work.
		String cos = System.getProperty("sns.cos");
		System.setProperty("sns.cos", closedPort() + "cos");
		try {
			r.findViewById(R.id.send_record_btn).performClick();
			waitUntil(r::isFinishing);
		} finally {
			System.setProperty("sns.cos", cos);
		}
		// A failed upload closes the recorder and leaves no note, either locally or on the server.
		assertEquals(app().getString(R.string.error_failed_upload), ShadowToast.getTextOfLatestToast());
		assertNull(UserInfoSettings.getCurrentUserInfo("soundnote"));
		assertTrue(profile(ME, ME).getJSONObject("userDetail").optString("soundnote").isEmpty());
	}
}
