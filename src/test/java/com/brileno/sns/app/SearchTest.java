/*
 * Tests the account search list (FilterActivity), opened from the filter button of the main
 * screen's tab. listed renders the listed nicknames as one string, adding "+" when a footer offers
 * more, so assertions compare whole pages at once. filter opens the search form from the list,
 * lets the test fill it, presses OK and hands the form's result code back with no data; the chosen
 * values reach the list only through the current user's settings, which the tests read. pick opens
 * one editor panel of the form, sets a picker and presses the panel's OK.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.ScrollerPicker;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.server.SocialState;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;

public class SearchTest extends SocialCase {

	private static FilterActivity search() throws Exception {
		MainTabActivity main = signIn();
		tab(main).findViewById(R.id.filter).performClick();
		// The search screen is started through the main tab host, so next reads it from main.
		return (FilterActivity) next(main);
	}

	/** The nicknames listed, and "+" when the list offers more. */
	private static String listed(FilterActivity f) {
		ListView list = f.getListView();
		List<String> names = new ArrayList<String>();
		// The footer counts among the adapter's items and is no UserBean, so it is left out: ten
		// rows and a footer give ten names and "+".
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			names.add(((UserBean) list.getAdapter().getItem(i)).getNickName());
		}
		return names + (list.getFooterViewsCount() > 0 ? "+" : "");
	}

	/** Opens the search form from the list, fills it and presses its OK. */
	private static void filter(FilterActivity f, Consumer<SearchFormActivity> fill) throws Exception {
		f.findViewById(R.id.filter).performClick();
		SearchFormActivity form = (SearchFormActivity) next(f);
		fill.accept(form);
		form.findViewById(R.id.action_ok).performClick();
		// The result carries no data; the list reloads from what the form saved.
		shadowOf(f).receiveResult(shadowOf(f).getNextStartedActivityForResult().intent,
				shadowOf(form).getResultCode(), null);
	}

	/** Picks a value in an editor panel of the form, and presses the panel's OK unless the value is null. */
	private static void pick(Activity form, int row, int panel, int picker, String value) {
		form.findViewById(row).performClick();
		View editor = form.findViewById(panel);
		assertEquals(View.VISIBLE, editor.getVisibility());
		// A null value leaves the picker on what it opened with, so the panel can be checked in
		// its opened state.
		if (value != null) {
			((ScrollerPicker) editor.findViewById(picker)).setValue(value);
		}
		runFor(100);
		editor.findViewById(R.id.action_ok).performClick();
	}

	@Test
	public void searchPagesThroughAccountsFilteredByTheSavedForm() throws Exception {
		for (int i = 0; i < 12; i++) {
			// Accounts s0 to s5 are made 36 and s6 to s11 made 26 by birth year, all with the same
			// province and city codes.
			register("s" + i, "用户" + i, 0, LocalDate.now().getYear() - (i < 6 ? 36 : 26), "11", "1101");
		}
		FilterActivity f = search();
		waitUntil(() -> listed(f).startsWith("[用户0"));
		assertEquals("[用户0, 用户1, 用户2, 用户3, 用户4, 用户5, 用户6, 用户7, 用户8, 用户9]+", listed(f));
		// Position 10 is the footer after the first page of ten; clicking it loads the remaining
		// two.
		f.getListView().getAdapter().getView(10, null, f.getListView()).performClick(); // load more
		waitUntil(() -> listed(f).endsWith("用户10, 用户11]"));

		filter(f, form -> {
			// With 20 picked as the lower bound the upper stays 30, so only the six accounts aged
			// 26 remain.
			pick(form, R.id.action_age, R.id.action_view_filter_range_container, R.id.range_from_picker, "20");
			assertEquals("20-30", text(form, R.id.filter_age)); // up to 30 unless picked
		});
		// OK saves the range into the current user's settings, which the list then applies.
		assertEquals("20", UserInfoSettings.getCurrentUserInfo("search_age_start"));
		assertEquals("30", UserInfoSettings.getCurrentUserInfo("search_age_end"));
		waitUntil(() -> listed(f).equals("[用户6, 用户7, 用户8, 用户9, 用户10, 用户11]"));
	}

	@Test
	public void advertOpensTheVipListOrCloses() throws Exception {
		FilterActivity f = search();
		View advert = f.findViewById(R.id.adv_container);
		waitUntil(() -> advert.getVisibility() == View.VISIBLE);
		f.findViewById(R.id.adv_pic).performClick();
		// Tapping the advert opens the VIP purchase list, and its close button hides the advert.
		assertEquals(BillingList.class.getName(), startedClass(f));
		f.findViewById(R.id.adv_close).performClick();
		assertEquals(View.GONE, advert.getVisibility());
	}

	@Test
	public void zodiacIncomeAndOtherPlaceFilterOnlyForAVip() throws Exception {
		register("b", "白羊", 0);
		register("c", "狮子", 0, 1990, "31", "3101");
		SocialState.setProfile(data, "b", "zodiac", "1");
		SocialState.setProfile(data, "c", "zodiac", "5");
		FilterActivity f = search();
		UserInfoSettings.setCurrentUserInfo("search_zodiac", "1");
		// The saved zodiac "1" would match only b, yet both accounts are listed for an account
		// without VIP.
		waitUntil(() -> listed(f).equals("[白羊, 狮子]"));
		filter(f, form -> {
			form.findViewById(R.id.action_zodiac).performClick();
			assertEquals(s(R.string.notify_vip_advanced_search), dialogText());
			// Without VIP the zodiac row shows the VIP dialog and its editor panel stays hidden,
			// so no zodiac is set.
			assertEquals(View.GONE, form.findViewById(R.id.action_view_filter_normal_container).getVisibility());
			assertEquals("", text(form, R.id.filter_zodiac));
		});

		becomeVip();
		int place = R.id.action_view_filter_location_container;
		filter(f, form -> {
			// The zodiac row's panel holds its scroller under the id education_picker; 5 is c's
			// zodiac.
			pick(form, R.id.action_zodiac, R.id.action_view_filter_normal_container, R.id.education_picker, "5");
			// Province 31 is the code c was registered with, so after saving only c is listed.
			pick(form, R.id.action_location, place, R.id.province_picker, "31");
			pick(form, R.id.action_nlocation, place, 0, null); // never set: opens empty, not on the place just picked
			assertEquals("上海 狮子座 ", text(form, R.id.filter_location) + " " + text(form, R.id.filter_zodiac) + " "
					+ text(form, R.id.filter_nlocation));
		});
		assertEquals("5", UserInfoSettings.getCurrentUserInfo("search_zodiac"));
		assertEquals("31", UserInfoSettings.getCurrentUserInfo("search_province"));
		waitUntil(() -> listed(f).equals("[狮子]"));
	}
}
