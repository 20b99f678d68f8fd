/*
 * Covers the own profile tab (SettingsActivity): what it shows from the server's data after
 * sign-in, editing its rows through their editors, the sex-change request, a failed save, and the
 * daily sign-in that adds charm. Each edit goes through tapRow to an editor activity and then the
 * editor's ok button. The result is checked in three places: the tab's texts, the locally stored
 * user info and the profile the server returns. The age text is computed with Period, so it stays
 * right whatever the current date is.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.DatePicker;
import com.brileno.sns.app.editor.LocationPicker;
import com.brileno.sns.app.editor.ScrollerPicker;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The own profile tab: what it shows, editing it, the daily sign-in (issue 9, jobs 1, 2 and 5). */
public class ProfileTest extends ProfileTestCase {

	/**
	 * Whole years from born to today, followed by 岁; a birthday still to come this year gives one
	 * year less.
	 */
	private static String age(LocalDate born) {
		return Period.between(born, LocalDate.now()).getYears() + "岁";
	}

	@Test
	public void profileTabShowsTheAccountAsTheServerKeepsIt() throws Exception {
		register(BO, "波波", 0);
		MainTabActivity main = signIn();
		// A photo p1 is added to ME's profile directly through the server.
		post(ME, "upload.do?save&type=0", "photoUrl", server.staticUrl("p1"));
		// BO's gift and BO's fetch of ME's profile give the charm of 10, the gift count of 1 and
		// the visitor count of 1 asserted below.
		giveGift(BO, ME, "1");
		profile(BO, ME);
		SettingsActivity p = profileTab(main);

		// The tab's first visit opens TipActivity and turns the tip_settings flag off.
		assertTrue(next(main) instanceof TipActivity);
		assertFalse(SystemSettings.getBooleanSetting("tip_settings", true));
		assertTrue(texts(p).containsAll(Arrays.asList("我", "北京 东城区", age(LocalDate.of(1990, 1, 1)), "签到", "男",
				"1990-1-1", "普通用户")));
		assertEquals("1", text(p, R.id.visitors_count));
		assertEquals("10", text(p, R.id.charm_value));
		assertEquals("收到的礼物 1", text(p, R.id.gift_count));
		// With a single gift, gift_icon1 stays invisible; it shows once a second gift arrives.
		assertEquals(View.INVISIBLE, p.findViewById(R.id.gift_icon1).getVisibility());
		// Photos are stored locally as slot=url;, and the slot number also sits on the button's
		// tag.
		assertEquals("1=" + server.staticUrl("p1") + ";", UserInfoSettings.getCurrentUserInfo("icons"));
		View slot = ((ViewGroup) p.findViewById(R.id.icon_views)).getChildAt(0).findViewById(R.id.icon_1);
		assertEquals(1, slot.findViewById(R.id.icon_btn).getTag());
		ImageView photo = (ImageView) slot.findViewById(R.id.icon_view);
		waitUntil(() -> shadowOf(photo.getDrawable()).getCreatedFromResId() == -1);

		assertEquals(View.GONE, p.findViewById(R.id.new_marker).getVisibility());
		// A new_visit push, together with the services it starts, makes the new-visit marker
		// visible.
		new PushMessageReceiver().onMessage(app(), "new_visit", null);
		startServices();
		waitUntil(() -> p.findViewById(R.id.new_marker).getVisibility() == View.VISIBLE);

		giveGift(BO, ME, "2");
		// The gift count is expected to reload on resume.
		resume(p);
		waitUntil(() -> "收到的礼物 2".equals(text(p, R.id.gift_count)));
		assertEquals(View.VISIBLE, p.findViewById(R.id.gift_icon1).getVisibility());
	}

	@Test
	public void editedFieldsAreSavedStoredAndRedrawn() throws Exception {
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		// tapRow finds a row by its label and returns the editor it opens.
		Activity edit = tapRow(p, main, "昵称");
		((EditText) edit.findViewById(R.id.char_setting_value)).setText("小明");
		edit.findViewById(R.id.char_container).findViewById(R.id.action_ok).performClick();
		// Both the editor closing and the row's new text are awaited, because the save answers
		// asynchronously.
		waitUntil(() -> edit.isFinishing() && texts(item(p, "昵称")).contains("小明"));
		assertEquals("小明", text(p, R.id.name_view));
		assertEquals("小明", UserInfoSettings.getCurrentUserInfo("nickname"));
		assertEquals("小明", profile(ME, ME).getJSONObject("userInfo").getString("nickname"));

		Activity multi = tapRow(p, main, "美食");
		assertTrue(multi instanceof SettingActivity);
		ViewGroup picker = (ViewGroup) multi.findViewById(R.id.multi_setting_picker);
		// Children 0 and 4 of the multi picker must be 川菜 and 湘菜: the row shows them joined by two
		// spaces, the local store keeps them comma-separated and the server holds a JSON array.
		picker.getChildAt(0).performClick();
		picker.getChildAt(4).performClick();
		multi.findViewById(R.id.save_settings).performClick();
		waitUntil(() -> multi.isFinishing() && texts(item(p, "美食")).contains("川菜  湘菜"));
		assertEquals("川菜,湘菜", UserInfoSettings.getCurrentUserInfo("food"));
		assertEquals("[\"川菜\",\"湘菜\"]", profile(ME, ME).getJSONObject("userInterest").getJSONArray("food").toString());
	}

	/** Saves an editor, its pickers laid out as the user left them. */
	private static void save(Activity editor, int container) {
		// Lets the pickers lay out before ok reads their values.
		runFor(100);
		editor.findViewById(container).findViewById(R.id.action_ok).performClick();
		waitUntil(editor::isFinishing);
	}

	private static void pick(SettingsActivity p, MainTabActivity main, String row, String value) throws Exception {
		Activity edit = tapRow(p, main, row);
		((ScrollerPicker) edit.findViewById(R.id.setting_picker)).setValue(value);
		save(edit, R.id.selector_container);
	}

	@Test
	public void eachEditorSendsItsKeysUnderTheirGroup() throws Exception {
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		pick(p, main, "学历", "4");
		pick(p, main, "血型", "2");
		pick(p, main, "身高", "180");
		Activity edit = tapRow(p, main, "所在地");
		((LocationPicker) edit.findViewById(R.id.location_setting_picker)).setValue("31", "3104");
		save(edit, R.id.loaction_container);
		edit = tapRow(p, main, "生日");
		LocalDate born = LocalDate.of(1965, 6, 15); // before 1970: negative seconds
		((DatePicker) edit.findViewById(R.id.date_setting_picker)).setValue(
				born.atStartOfDay(ZoneId.systemDefault()).toEpochSecond());
		save(edit, R.id.date_container);

		JSONObject saved = profile(ME, ME);
		JSONObject info = saved.getJSONObject("userInfo");
		assertEquals(4, info.getInt("education"));
		assertEquals(180, info.getInt("height"));
		assertEquals("31", info.getString("province"));
		assertEquals("3104", info.getString("city"));
		assertEquals(born, Instant.ofEpochSecond(info.getLong("birthday")).atZone(ZoneId.systemDefault()).toLocalDate());
		assertEquals(2, saved.getJSONObject("userDetail").getInt("blood"));
		// Shown forms: education 4 reads 硕士, blood 2 reads B型, and the birthday appears as y-M-d
		// without padding.
		waitUntil(() -> texts(p).containsAll(Arrays.asList("上海 徐汇区", age(born), "硕士", "B型", "180", "1965-6-15")));
		// blood is stored locally as text.
		assertEquals("2", UserInfoSettings.getCurrentUserInfo("blood"));
	}

	@Test
	public void sexRowAsksForAChangeOnce() throws Exception {
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		// The first confirmation submits the request and the second is refused as already
		// submitted, so the server records one request.
		for (String toast : new String[] { "修改性别的申请已提交，请等待审核", "已提交过修改性别的申请" }) {
			item(p, "性别").performClick();
			assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
					.contains(app().getString(R.string.confrim_change_sex)));
			ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
			waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
		}
		assertEquals(1, profile(ME, ME).getJSONObject("userInfo").getInt("isChangeSex"));
	}

	@Test
	public void valueIsStoredOnlyWhenTheServerAcceptsIt() throws Exception {
		MainTabActivity main = signIn();
		SettingsActivity p = profileTab(main);
		Activity edit = tapRow(p, main, "昵称");
		((EditText) edit.findViewById(R.id.char_setting_value)).setText("小明");
		// sns.server points at a closed port only for this save, and it is restored in finally.
		String base = System.getProperty("sns.server");
		System.setProperty("sns.server", closedPort() + "app/");
		try {
			edit.findViewById(R.id.char_container).findViewById(R.id.action_ok).performClick();
			waitUntil(edit::isFinishing);
		} finally {
			System.setProperty("sns.server", base);
		}
		// On the network error the editor still closes, but the nickname stays 我 in all three
		// places.
		assertEquals(app().getString(R.string.error_msg_network_error), ShadowToast.getTextOfLatestToast());
		assertEquals("我", UserInfoSettings.getCurrentUserInfo("nickname"));
		assertTrue(texts(item(p, "昵称")).contains("我"));
		assertEquals("我", profile(ME, ME).getJSONObject("userInfo").getString("nickname"));
	}

	@Test
	public void dailySignInRaisesTheCharmOnceADay() throws Exception {
		register(BO, "波波", 0);
		MainTabActivity main = signIn();
		giveGift(BO, ME, "1");
		SettingsActivity p = profileTab(main);
		// The 10 comes from the gift, and signing in adds 2.
		assertEquals("10", text(p, R.id.charm_value));
		p.findViewById(R.id.action_sign).performClick();
		waitUntil(() -> "12".equals(text(p, R.id.charm_value)) && "今日已签到".equals(text(p, R.id.sign_view)));
		assertEquals("签到成功，魅力值+2", ShadowToast.getTextOfLatestToast());
		assertTrue(UserInfoSettings.getBooleanInfoForCurrentUser("signed", false));
		assertEquals(12, UserInfoSettings.getIntInfoForCurrentUser("meili", 0));

		// Once signed, the help dialog shows btn_signed; its sign button then only toasts and
		// leaves the charm at 12, on the server too.
		p.findViewById(R.id.charm_layout).performClick();
		Dialog help = ShadowDialog.getLatestDialog();
		assertTrue(texts(help.getWindow().getDecorView()).contains(app().getString(R.string.btn_signed)));
		help.findViewById(R.id.btn_sign_daily).performClick();
		waitUntil(() -> "今天已经签到过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(12, post(ME, "set.do?getMeiLi").getJSONObject("results").getInt("meili"));
		assertEquals("12", text(p, R.id.charm_value));

		p.findViewById(R.id.charm_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_comment).performClick();
		// The comment button starts an intent, and delivering it to the main screen as a new
		// intent switches to the piazza tab.
		new Instrumentation().callActivityOnNewIntent(main, shadowOf(p).getNextStartedActivity());
		assertTrue(((RadioButton) main.findViewById(R.id.btn_piazza)).isChecked());
		p.findViewById(R.id.charm_layout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_sign_message).performClick();
		// The message button opens FilterActivity.
		assertTrue(next(p) instanceof FilterActivity);
	}
}
