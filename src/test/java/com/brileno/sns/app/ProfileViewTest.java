/*
 * Drives the profile screen of another account (UserInfoActivity) under Robolectric against the
 * test server and its data state. Most tests register b, sign in, and reach b's profile from the
 * info button of its recommended card. profileOfB keeps the intent that opened the profile in
 * showB, so open can relaunch the same profile after an action has finished it; open therefore
 * only works after profileOfB in the same test. Screens the profile starts are not run for it:
 * their results are handed back by hand through the shadow's receiveResult, and server effects are
 * read back through SocialState and likes.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.mgr.SyncManager;
import com.brileno.sns.server.SocialState;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ProfileViewTest extends SocialCase {
	/**
	 * Set by profileOfB and reused by open; it stays null until profileOfB has run in the current
	 * test.
	 */
	private Intent showB;

	/** Signs in, and opens b's profile from the info button of its recommended card. */
	private UserInfoActivity profileOfB() throws Exception {
		register("b", "小红", 0);
		MainTabActivity main = signIn();
		RecommendActivity rec = (RecommendActivity) tab(main);
		// The card must show b's nickname before its info button is pressed, or the button would
		// act on an empty card.
		waitUntil(() -> "小红".equals(text(rec, R.id.name)));
		rec.findViewById(R.id.action_info).performClick();
		// The info button starts the profile through main, the tab host, so the started intent is
		// read from main and not from rec.
		showB = started(main);
		return open();
	}

	/** Opens b's profile (again), and waits for its set.do. */
	private UserInfoActivity open() throws Exception {
		UserInfoActivity profile = launch(UserInfoActivity.class, showB);
		// launch returns before the profile's data arrives; root_view turning visible is the sign
		// it did, so assertions never read the bare layout.
		waitUntil(() -> profile.findViewById(R.id.root_view).getVisibility() == View.VISIBLE);
		return profile;
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Chooses in the blacklist-or-complaint menu the profile opened, and hands its answer back. */
	private static void choose(UserInfoActivity profile, int... choices) throws Exception {
		click(profile, R.id.btn_blacklist);
		// The blacklist button opens a menu activity, which next picks up so its rows can be
		// clicked.
		Activity menu = next(profile);
		// Ids are clicked in order, so a complaint is chosen first and then its reason, e.g.
		// complaint_3.
		for (int id : choices) {
			click(menu, id);
		}
		// The menu's own result code and intent are passed back as if it had closed, so the
		// profile acts on the choice.
		shadowOf(profile).receiveResult(new Intent(profile, BlackListOrComplaint.class),
				shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
	}

	@Test
	public void profileShowsTheServerProfileAndRecordsTheVisit() throws Exception {
		register("b", "小红", 0);
		// type=1 marks the face photo: the viewer below lists b_face first, ahead of the two
		// type=0 photos.
		post("b", "upload.do?save&type=1", "photoUrl", server.staticUrl("b_face"));
		post("b", "upload.do?save&type=0", "photoUrl", server.staticUrl("b_1"));
		post("b", "upload.do?save&type=0", "photoUrl", server.staticUrl("b_2"));
		// A file holding just the AMR header gives the voice note something to load and play.
		server.putFile("/sounds/b.amr", "#!AMR\n".getBytes("UTF-8"));
		SocialState.setProfile(data, "b", "soundnote", server.root() + "sounds/b.amr");
		data.makeVip("b");
		SocialState.setProfile(data, "b", "cert", true);
		UserInfoActivity profile = profileOfB();
		// Opening the profile once records a visit of ME to b on the server.
		assertEquals("1/1", SocialState.visits(data, ME, "b"));
		assertEquals("小红", text(profile, R.id.user_name));
		for (int id : new int[] { R.id.vip_icon, R.id.cert_icon, R.id.yuyin_icon }) {
			assertEquals(View.VISIBLE, profile.findViewById(id).getVisibility());
		}

		assertEquals(TipActivity.class.getName(), startedClass(profile)); // shown once

		View photos = profile.findViewById(R.id.icon_views);
		// Photo views are tagged by position; tag 1 is the first gallery photo, so the viewer must
		// open on page 1 with the face photo at page 0.
		waitUntil(() -> photos.findViewWithTag(1) != null);
		photos.findViewWithTag(1).performClick();
		Intent viewer = started(profile);
		assertArrayEquals(new String[] { server.staticUrl("b_face"), server.staticUrl("b_1"), server.staticUrl("b_2") },
				viewer.getStringArrayExtra("images"));
		assertEquals(1, ((ViewPager) launch(ImageViewActivity.class, viewer).findViewById(R.id.viewpager)).getCurrentItem());

		// Media info with a 1000 ms duration and no preparation delay lets the player prepare the
		// note at once; while it plays the icon turns into an AnimationDrawable.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		click(profile, R.id.yuyin_icon);
		waitUntil(() -> ((ImageView) profile.findViewById(R.id.yuyin_icon)).getDrawable() instanceof AnimationDrawable);

		click(profile, R.id.tab_qq);
		assertEquals(QQServiceBuyActivity.class.getName(), startedClass(profile));
		click(profile, R.id.vip_icon);
		assertEquals(BillingList.class.getName(), startedClass(profile));
		click(profile, R.id.cert_icon);
		assertEquals(s(R.string.toast_how_to_cert), dialogText());
	}

	@Test
	public void likeThenUnlikeChangesBothSidesAndClosesTheProfile() throws Exception {
		UserInfoActivity profile = profileOfB();
		assertEquals(s(R.string.btn_like), text(profile, R.id.tab_friend_title));
		// A like sends attention to the server and closes the profile, hence the wait for
		// isFinishing.
		click(profile, R.id.tab_friend);
		waitUntil(profile::isFinishing);
		assertTrue(likes(ME, "b"));
		// UserInfo reads the app's local record, so this checks the device side of the like next
		// to the server side above.
		assertTrue(new UserInfo("b").isFriend(0));

		UserInfoActivity again = open();
		// Reopened after the like, the same button offers unlike, and pressing it reverses both
		// sides.
		assertEquals(s(R.string.btn_unlike), text(again, R.id.tab_friend_title));
		click(again, R.id.tab_friend);
		waitUntil(again::isFinishing);
		assertFalse(likes(ME, "b"));
		assertFalse(new UserInfo("b").isFriend(0));
	}

	@Test
	public void blacklistOrComplaintGoesToTheServer() throws Exception {
		UserInfoActivity profile = profileOfB();
		choose(profile, R.id.action_blacklist);
		assertEquals(s(R.string.confrim_add_blacklist), dialogText());
		// Only the confirmation dialog's yes sends the blacklist entry.
		press(R.id.yes_btn);
		waitUntil(profile::isFinishing);
		assertTrue(SocialState.blacklisted(data, ME, "b"));

		UserInfoActivity again = open();
		choose(again, R.id.action_complaint, R.id.complaint_3);
		waitUntil(again::isFinishing);
		// The complaint is stored with its reason number, here ME with reason 3.
		assertEquals("[" + ME + ":3]", SocialState.complaints(data, "b"));
	}

	@Test
	public void chatOpensOnlyOnceTheOwnProfileIsComplete() throws Exception {
		UserInfoActivity profile = profileOfB();
		click(profile, R.id.tab_chat);
		// With the own profile incomplete, chat only shows a dialog asking to fill it in, and the
		// profile stays open.
		assertEquals(s(R.string.confrim_set_userinfo), dialogText());
		assertFalse(profile.isFinishing());

		// These eight fields plus a face photo make the own profile complete; the sync below pulls
		// them into the app before chat is tried again.
		for (String key : new String[] { "nprovince", "ncity", "job", "blood", "zodiac", "height", "income_month",
				"education" }) {
			SocialState.setProfile(data, ME, key, "1");
		}
		post(ME, "upload.do?save&type=1", "photoUrl", server.staticUrl("me_face"));
		sync(SyncManager.getInstance()::syncUserInfo);
		click(profile, R.id.tab_chat);
		Intent chat = started(profile);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("b", ((UserInfo) chat.getSerializableExtra("user")).getUserId());
		// Opening chat also closes the profile.
		assertTrue(profile.isFinishing());
	}

	/** A touch of the given fingers at x, y pairs. */
	private static MotionEvent touch(int action, float... xy) {
		// Each finger takes one x, y pair, so the count is xy.length / 2; a trailing odd value is
		// ignored.
		MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < fingers.length; i++) {
			fingers[i] = new MotionEvent.PointerProperties();
			fingers[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// Times, meta state, buttons, device, edge flags, source and flags are all zero, and
		// precision is 1, as only pointer positions matter here.
		return MotionEvent.obtain(0, 0, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aPinchedPhotoIsFittedAgainOnceAFingerLifts() throws Exception {
		signIn();
		Activity viewer = launch(ImageViewActivity.class, new Intent().putExtra("images", new String[] { server.staticUrl("b_1") }));
		View[] photo = new View[1];
		// The one-slot array lets the lambda store the view it finds; the wait ends once
		// guide_view exists and is visible.
		waitUntil(() -> (photo[0] = viewer.findViewById(R.id.guide_view)) != null && photo[0].getVisibility() == View.VISIBLE);
		String fitted = ((ImageView) photo[0]).getImageMatrix().toShortString();
		// Shifting index 1 into the pointer-index bits marks finger 1 as the one going down or up
		// below.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		photo[0].dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		photo[0].dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 100, 100, 200, 200));
		// The fingers move from 100 and 200 to 140 and 160, so their distance shrinks from about
		// 141 to about 28, a pinch that must change the matrix.
		photo[0].dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 140, 160, 160));
		assertNotEquals(fitted, ((ImageView) photo[0]).getImageMatrix().toShortString());
		photo[0].dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 140, 140, 160, 160));
		// Once one finger is up, a move of the other brings the photo back to its fitted matrix.
		photo[0].dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 130, 130));
		assertEquals(fitted, ((ImageView) photo[0]).getImageMatrix().toShortString());
	}
}
