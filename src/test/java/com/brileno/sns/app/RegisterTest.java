/*
 * Registers a new account's profile from the guide screen's login, which opens RegActivity for an
 * account not registered yet. The first test types a nickname, takes the values the birthday and
 * place pickers open with, supplies an avatar through the image selector's result, submits, and
 * compares what the server stored. The second submits an incomplete form step by step and checks
 * each refusal toast. pick launches the picker a row starts, presses its OK and feeds the result
 * back to the registration screen, returning that result so the test knows which values were
 * chosen.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registering a new account's profile. */
public class RegisterTest extends AppTestCase {

	@Test
	public void newAccountRegistersItsProfileAndAvatar() throws Exception {
		RegActivity reg = openRegistration();
		((EditText) reg.findViewById(R.id.name_view)).setText("小明");
		// The date array holds year, month and day as LocalDate.of takes them below, so its month
		// counts from 1; the location array holds province then city.
		int[] date = pick(reg, R.id.birthday_action).getIntArrayExtra("date");
		String[] place = pick(reg, R.id.province_action).getStringArrayExtra("location");
		File picture = new File(app().getCacheDir(), "avatar.png");
		byte[] png = com.brileno.sns.app.utils.Utils.read(new java.net.URL(server.staticUrl("avatar")).openStream());
		FileOutputStream out = new FileOutputStream(picture);
		out.write(png);
		out.close();
		reg.findViewById(R.id.add_icon).performClick();
		Intent select = shadowOf(reg).getNextStartedActivity();
		assertEquals(ImageSelectActivity.class.getName(), select.getComponent().getClassName());
		// The selector is not run; its answer is a file URI of the downloaded PNG.
		shadowOf(reg).receiveResult(select, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		reg.findViewById(R.id.login_btn).performClick();
		// A successful registration moves on to the main tabs.
		assertTrue(awaitNext(reg) instanceof MainTabActivity);
		JSONObject me = profile(ME, ME).getJSONObject("userInfo");
		assertEquals("小明", me.getString("nickname"));
		assertEquals(place[0], me.getString("province"));
		assertEquals(place[1], me.getString("city"));
		// The birthday is stored as epoch seconds of local midnight of the picked date.
		assertEquals(LocalDate.of(date[0], date[1], date[2]).atStartOfDay(ZoneId.systemDefault()).toEpochSecond(),
				me.getLong("birthday"));
		// The stored avatar must equal the uploaded PNG byte for byte.
		assertArrayEquals(png, server.file(me.getString("avatarURL")));
	}

	@Test
	public void incompleteProfileIsRefusedWithItsToastAndNothingSent() throws Exception {
		RegActivity reg = openRegistration();
		EditText name = (EditText) reg.findViewById(R.id.name_view);
		name.setText("");
		// Checks run in order: an empty name is refused first, then a missing birthday, then a
		// missing place, each with its own toast.
		assertRefused(reg, R.string.toast_error_name);
		name.setText("小明");
		assertRefused(reg, R.string.toast_error_birthday);
		pick(reg, R.id.birthday_action);
		assertRefused(reg, R.string.toast_error_location);
		// The server's login answer for ME still carries regstatus -1, the test's check that no
		// refused form reached it.
		assertEquals(-1, post(ME, "login.do").getJSONObject("results").getJSONObject("result").getInt("regstatus"));
	}

	/** Signs in an account that is not registered yet, and waits for its QQ profile to show. */
	private static RegActivity openRegistration() throws Exception {
		GuideActivity guide = launch(GuideActivity.class);
		guide.findViewById(R.id.login).performClick();
		RegActivity reg = (RegActivity) awaitNext(guide);
		EditText name = (EditText) reg.findViewById(R.id.name_view);
		// Waiting for the prefilled name keeps the later setText from being replaced by a sign-in
		// answer still on its way.
		waitUntil(() -> name.getText().toString().startsWith("QQ用户"));
		return reg;
	}

	/** Opens the picker that a row starts, takes the value it shows and hands it back. */
	private static Intent pick(Activity from, int row) throws Exception {
		from.findViewById(row).performClick();
		Intent started = shadowOf(from).getNextStartedActivity();
		// The picker class comes from the started intent, so one helper serves both the birthday
		// and the place rows.
		Activity picker = launch(target(started).asSubclass(Activity.class), started);
		// Pickers take their values once laid out, so OK pressed earlier would answer without
		// them.
		runFor(100);
		picker.findViewById(R.id.action_ok).performClick();
		shadowOf(from).receiveResult(started, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		return shadowOf(picker).getResultIntent();
	}

	private static void assertRefused(RegActivity reg, int toast) {
		reg.findViewById(R.id.login_btn).performClick();
		assertEquals(app().getString(toast), ShadowToast.getTextOfLatestToast());
	}
}
