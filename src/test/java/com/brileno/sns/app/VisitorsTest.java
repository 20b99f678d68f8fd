/*
 * Robolectric tests of the visitor pages and visit counts: accounts register, visits are made with
 * profile(visitor, visited), and the app's lists, counters and new-visit markers are compared with
 * the test server's state. rows reads the list of one request action from whichever pager page
 * holds it, pushNewVisit imitates the new-visit push and runs the service it starts, and count
 * turns a count reply into a string without quotes. The first test goes through the screens; the
 * second asks the server actions directly.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.server.SocialState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class VisitorsTest extends SocialCase {

	/** The rows of the Visitors page of an action: nickname, and "*" with the new-visit marker. */
	private static List<String> rows(Activity visitors, String action) {
		List<String> rows = new ArrayList<String>();
		ViewGroup pager = (ViewGroup) visitors.findViewById(R.id.visit_views);
		for (int i = 0; i < pager.getChildCount(); i++) {
			RefreshListView list = (RefreshListView) pager.getChildAt(i);
			// The action test sits in the loop condition, so pages of other actions add no rows;
			// getView with no convertView builds a fresh row for each entry.
			for (int j = 0; action.equals(list.getRequestAction()) && j < list.getAdapter().getCount(); j++) {
				View row = list.getAdapter().getView(j, null, list.getListView());
				boolean isNew = row.findViewById(R.id.new_marker).getVisibility() == View.VISIBLE;
				rows.add(text(row.findViewById(R.id.name)) + (isNew ? "*" : ""));
			}
		}
		return rows;
	}

	/** A push of a new visit; the service it starts asks the count. */
	private static void pushNewVisit() {
		push("new_visit");
		// Drains every started service but runs only the new-visit ones, since Robolectric records
		// started services without running them; startCommand gets flags 0 and start id 1.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;) {
			if ("com.brileno.sns.app.NITFY_NEW_VISIT".equals(i.getAction())) {
				Robolectric.buildService(SyncService.class, i).create().startCommand(0, 1);
			}
		}
	}

	private static String count(String openid, String action) throws Exception {
		// Removes the quotes so a reply such as {"todaylookcnt":1,"lookcnt":1,"newcnt":1} compares
		// as {todaylookcnt:1,lookcnt:1,newcnt:1}.
		return post(openid, action).getJSONObject("results").getJSONObject("result").toString().replace("\"", "");
	}

	@Test
	public void visitorsAndVisitedPagesComeFromTheRecordedVisits() throws Exception {
		register(ME, "我", 1);
		register("b", "小红", 0);
		register("c", "小兰", 0);
		register("d", "小芳", 0);
		profile("b", ME);
		profile("c", ME);
		profile("b", ME);
		profile(ME, "d");
		MainTabActivity main = signIn();
		pushNewVisit();
		waitUntil(() -> LianaiApp.getInstance().isHasNewVisit());
		((RadioButton) main.findViewById(R.id.btn_setting)).setChecked(true);
		Activity settings = tab(main);
		assertEquals(View.VISIBLE, settings.findViewById(R.id.new_marker).getVisibility());
		// b visited twice and c once, so the count is 2 accounts, not 3 visits.
		assertEquals("2", text(settings, R.id.visitors_count));

		settings.findViewById(R.id.visitors_layout).performClick();
		Visitors visitors = (Visitors) next(main);
		waitUntil(() -> rows(visitors, "look.do").size() == 2 && !LianaiApp.getInstance().isHasNewVisit());
		// One row per visiting account, both marked new; opening the page then marks b's two
		// visits as seen, which "2/0" checks.
		assertEquals("[小红*, 小兰*]", rows(visitors, "look.do").toString());
		assertEquals(s(R.string.today_visitme, 2), text(visitors, R.id.today_visitors));
		assertEquals(s(R.string.all_visitme, 2), text(visitors, R.id.all_visitors));
		assertEquals("2/0", SocialState.visits(data, "b", ME)); // seen now
		assertEquals(2, UserInfoSettings.getIntInfoForCurrentUser("visitors", 0));
		assertEquals(View.GONE, settings.findViewById(R.id.new_marker).getVisibility());

		((ViewPager) visitors.findViewById(R.id.visit_views)).setCurrentItem(1);
		waitUntil(() -> rows(visitors, "look.do?ilook").size() == 1
				&& text(visitors, R.id.all_visitors).equals(s(R.string.all_ivisit, 1)));
		// The second page lists accounts this user visited: only d.
		assertEquals("[小芳*]", rows(visitors, "look.do?ilook").toString());
		assertEquals(s(R.string.today_ivisit, 1), text(visitors, R.id.today_visitors));
	}

	@Test
	public void visitCountsCountAccountsAndOnlyUnseenVisitsAsNew() throws Exception {
		register(ME, "我", 1);
		register("b", "小红", 0);
		register("c", "小兰", 0);
		profile("b", ME);
		profile("b", ME);
		// Two visits by b count as one account, and one that is still new.
		assertEquals("{todaylookcnt:1,lookcnt:1,newcnt:1}", count(ME, "look.do?lookiCount"));
		post(ME, "look.do", "pageNo", "1");
		profile("c", ME);
		profile(ME, ME);
		// Page 1 of look.do has marked b as seen and a visit to one's own profile is not counted,
		// so only c is new: 2 accounts, 1 new.
		assertEquals("{todaylookcnt:2,lookcnt:2,newcnt:1}", count(ME, "look.do?lookiCount"));
		// b has visited one account, and that visit has been seen.
		assertEquals("{todaylookcnt:1,lookcnt:1,newcnt:0}", count("b", "look.do?ilookCount"));
		assertEquals("{total:1,results:[],minId:2}", post(ME, "look.do", "pageNo", "2", "minId", "2")
				.getJSONObject("results").toString().replace("\"", ""));
	}
}
