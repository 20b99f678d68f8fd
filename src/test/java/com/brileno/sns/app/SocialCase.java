package com.brileno.sns.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.brileno.sns.app.mgr.SyncManager;
import com.brileno.sns.server.SocialState;

import java.util.function.Consumer;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the tests of recommend, search, profiles, visitors and friends. */
public abstract class SocialCase extends AppTestCase {
	/** The age of an account born on the 1st of January 1990, as register(...) makes it. */
	protected static final int AGE = java.time.LocalDate.now().getYear() - 1990;

	/**
	 * login.do first makes the account, which then needs registration. Birth month and day are
	 * fixed at 1, which is what AGE assumes.
	 */
	protected static void register(String openid, String nickname, int sex, int year, String province, String city)
			throws Exception {
		post(openid, "login.do");
		post(openid, "register.do", "nickname", nickname, "sex", String.valueOf(sex), "year", String.valueOf(year),
				"month", "1", "day", "1", "province", province, "city", city);
	}

	/** Starts a sync of the app's SyncManager and waits for its callback. */
	protected static void sync(Consumer<Message> sync) {
		// A one-element array lets the callback lambda set the flag, since a captured local must
		// be effectively final.
		boolean[] done = new boolean[1];
		// The callback message targets a main-looper handler, so done flips only when SyncManager
		// sends that message back.
		sync.accept(new Handler(Looper.getMainLooper(), m -> done[0] = true).obtainMessage());
		waitUntil(() -> done[0]);
	}

	/** Makes ME a VIP in the server, and the app learns it as it does, from its own profile. */
	protected static void becomeVip() {
		data.makeVip(ME);
		sync(SyncManager.getInstance()::syncUserInfo);
	}

	/** A push message, as the push stand-in delivers it to the app's receiver. */
	protected static void push(String message) {
		app().sendBroadcast(new android.content.Intent("com.baidu.android.pushservice.action.MESSAGE")
				.setPackage(app().getPackageName()).putExtra("message_string", message));
		// Idling the main looper runs the receiver now, before the caller checks its effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static boolean likes(String userid, String other) {
		return SocialState.likes(data, userid, other);
	}

	protected static String text(Activity activity, int id) {
		return String.valueOf(((TextView) activity.findViewById(id)).getText());
	}

	/** The message of the dialog shown last. */
	protected static String dialogText() {
		return text(ShadowDialog.getLatestDialog().findViewById(R.id.message_view));
	}

	protected static String text(android.view.View view) {
		return String.valueOf(((TextView) view).getText());
	}

	protected static void press(int buttonId) {
		ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
	}

	/** The class name of the next activity the app started from an activity (or the app). */
	protected static android.content.Intent started(Activity from) {
		android.content.Intent intent = shadowOf(from).getNextStartedActivity();
		// Falls back to the application's own started activities, for starts made from the app
		// context.
		return intent != null ? intent : shadowOf(app()).getNextStartedActivity();
	}

	protected static String startedClass(Activity from) {
		return started(from).getComponent().getClassName();
	}

	/**
	 * A string resource formatted with args.
	 */
	protected static String s(int id, Object... args) {
		return app().getString(id, args);
	}
}
