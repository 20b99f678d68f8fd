/*
 * Drives the app's sign-in paths under Robolectric against the test server: a registered account
 * reaching the main tabs, a new one sent to registration, a failed login, a saved session kept or
 * dropped at the next start, and sign-out from the settings screen. Each test uses the shared
 * helpers of AppTestCase. It reads the outcome back from TencentManager's session, the stored
 * settings and the next activity started. A last test calls LianaiApp.checkResult directly with
 * built replies to pin the code and toast that each kind of reply gives.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Message;

import com.brileno.sns.app.data.LoginInfo;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.ActionItem;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.RequestException;
import com.brileno.sns.app.mgr.TencentManager;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start, sign-in, the saved session and sign-out. */
public class SignInTest extends AppTestCase {

	@Test
	public void registeredAccountSignsInToTheMainTabs() throws Exception {
		signIn();
		assertTrue(TencentManager.getInstance().isSessionValid());
		assertEquals(ME, SystemSettings.getSetting("activeuser"));
		// profile(ME, ME) asks the server as ME, so a lastvisittime above zero requires the
		// sign-in to have been recorded there as well as locally.
		assertTrue(profile(ME, ME).getJSONObject("userInfo").getLong("lastvisittime") > 0);
	}

	@Test
	public void newAccountIsSentToRegistration() throws Exception {
		// Nothing registers an account in this test, so the login answer must lead to RegActivity,
		// which carries the LoginInfo it got in the "loginInfo" extra.
		GuideActivity guide = launch(GuideActivity.class);
		guide.findViewById(R.id.login).performClick();
		Activity reg = awaitNext(guide);
		assertTrue(reg instanceof RegActivity);
		LoginInfo info = (LoginInfo) reg.getIntent().getSerializableExtra("loginInfo");
		assertEquals(LoginInfo.STATE_NEED_REG, info.getStatus());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void failedLoginStaysOnTheGuideWithItsToast() throws Exception {
		String base = System.getProperty("sns.server");
		// Points the server base at a closed local port so the login request fails to connect; the
		// finally block puts the old value back so later tests reach the server again.
		System.setProperty("sns.server", closedPort() + "app/");
		try {
			GuideActivity guide = launch(GuideActivity.class);
			guide.findViewById(R.id.login).performClick();
			String fail = app().getString(R.string.toast_login_fail);
			// The toast is awaited, not read at once, because the failed request reports back
			// after the click returns.
			waitUntil(() -> fail.equals(ShadowToast.getTextOfLatestToast()));
			assertNull(next(guide));
		} finally {
			System.setProperty("sns.server", base);
		}
	}

	@Test
	public void savedSessionSignsInAtTheNextStart() throws Exception {
		signIn();
		restartApp();
		Welcome welcome = launch(Welcome.class);
		// 1500 ms lets Welcome's splash delay pass; StartTest shows it has started nothing at 1400
		// ms but has by 1600 ms.
		runFor(1500);
		assertTrue(awaitNext(welcome) instanceof MainTabActivity);
	}

	@Test
	public void expiredSessionIsDroppedAtTheNextStart() throws Exception {
		signIn();
		// expires_in is set as an absolute time in milliseconds, one second in the past, so the
		// session restored at restart must count as expired.
		UserInfoSettings.setCurrentUserInfo("expires_in", String.valueOf(System.currentTimeMillis() - 1000));
		restartApp();
		assertFalse(TencentManager.getInstance().isSessionValid());
		Welcome welcome = launch(Welcome.class);
		runFor(1500);
		assertTrue(next(welcome) instanceof GuideActivity);
	}

	@Test
	public void logoutRowSignsOutAndTheMainTabsReturnToWelcome() throws Exception {
		MainTabActivity main = signIn();
		// Clears what sign-in started, so next(main) below returns the settings screen opened by
		// the tab's click and not an earlier activity.
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.btn_setting).performClick();
		tab(main).findViewById(R.id.system_settings).performClick();
		Activity settings = next(main);
		// The logout row has no id to look up, so it is found by its label text with a depth-first
		// walk of the settings content view.
		ActionItem logout = find(settings.findViewById(android.R.id.content), app().getString(R.string.label_logout));
		logout.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		// Sign-out is expected to finish the main tabs; waiting for that makes the session and
		// setting checks see the signed-out state.
		waitUntil(() -> main.isFinishing());

		assertFalse(TencentManager.getInstance().isSessionValid());
		assertNull(SystemSettings.getSetting("activeuser"));
		assertTrue(next(main) instanceof Welcome);
	}

	@Test
	public void checkResultTellsEachOutcome() throws Exception {
		LianaiApp lianai = LianaiApp.getInstance();
		// Every exception gives -1: an IOException shows the network-error toast, and other
		// exceptions such as IllegalStateException show the generic error toast.
		assertEquals(-1, lianai.checkResult(reply(null, new IOException("down")), true));
		assertEquals(app().getString(R.string.error_msg_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(-1, lianai.checkResult(reply(null, new RequestException("not login")), false));
		assertEquals(-1, lianai.checkResult(reply(null, new IllegalStateException()), true));
		assertEquals(app().getString(R.string.error_msg_exception), ShadowToast.getTextOfLatestToast());

		// success false without a resultcode gives -1 and the unknown-error toast; with resultcode
		// 7 the call returns that 7.
		assertEquals(-1, lianai.checkResult(reply(new JSONObject("{\"success\":false}"), null), true));
		assertEquals(app().getString(R.string.error_msg_unknown), ShadowToast.getTextOfLatestToast());
		assertEquals(7, lianai.checkResult(reply(new JSONObject("{\"success\":false,\"resultcode\":7}"), null), true));
		// A reply with results and no success field counts as success, 0, and its resultMsg is
		// shown as the toast.
		assertEquals(0, lianai.checkResult(reply(new JSONObject("{\"results\":{},\"resultMsg\":\"好\"}"), null), true));
		assertEquals("好", ShadowToast.getTextOfLatestToast());
	}

	private static AsyncResult reply(Object result, Throwable ex) {
		// Wraps either a result or an exception with a fresh Message, the form checkResult takes.
		return AsyncResult.forMessage(Message.obtain(), result, ex);
	}

	/**
	 * Depth-first search for the first ActionItem whose texts include label. A view is tested
	 * before its children, so a matching item is returned without searching inside it. Returns
	 * null when no view matches.
	 */
	private static ActionItem find(android.view.View view, String label) {
		if (view instanceof ActionItem && texts(view).contains(label)) {
			return (ActionItem) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				ActionItem found = find(group.getChildAt(i), label);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
