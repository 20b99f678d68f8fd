package com.brileno.sns.app;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brileno.sns.app.editor.RefreshListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the activity square's tests (issue 6). */
public abstract class SquareTestCase extends AppTestCase {
	/**
	 * Open ids of the two extra accounts.
	 */
	protected static final String ANA = "ana", BO = "bo";

	/** Two more accounts: ana in ME's province and city (11, 1101), bo elsewhere (31, 3101). */
	protected static void others() throws Exception {
		register(ANA, "安娜", 0);
		// bo is registered by hand to place it in another province and city.
		post(BO, "login.do");
		post(BO, "register.do", "nickname", "波波", "sex", "0", "year", "1992", "month", "5", "day", "5",
				"province", "31", "city", "3101");
	}

	/** Posts an activity as an account through the server's action; returns its id. */
	protected static String postActivity(String openid, String content) throws Exception {
		post(openid, "activity.do?addActivity", "content", content);
		// Newest first, so row 0 is the activity just posted.
		return rows(openid, "activity.do?userActivityJson").getJSONObject(0).getString("activityid");
	}

	/** The rows of a paged list action as an account sees it. */
	protected static JSONArray rows(String openid, String action, String... args) throws Exception {
		// Paged answers nest their rows under results.results.
		return post(openid, action, args).getJSONObject("results").getJSONArray("results");
	}

	/** The square tab of the main screen, with its first loads done. */
	protected static Piazza piazza(MainTabActivity main) throws Exception {
		((RadioButton) main.findViewById(R.id.btn_piazza)).setChecked(true);
		Piazza piazza = (Piazza) tab(main);
		// Only the middle page loads at first; the others load when their tab is chosen.
		idle(page(piazza, 1));
		return piazza;
	}

	/** A page of the square: 0 daily stars, 1 the switchable middle page, 2 mine. */
	protected static RefreshListView page(Piazza piazza, int index) throws Exception {
		// index must be 0, 1 or 2.
		return (RefreshListView) field(piazza,
				new String[] { "dailyActivitiesView", "allActivitiesView", "myActivitiesView" }[index]);
	}

	protected static Object field(Object o, String name) throws Exception {
		// getDeclaredField searches only the object's own class, not its superclasses.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/** Waits until the list has its answer. */
	protected static RefreshListView idle(RefreshListView list) {
		waitUntil(() -> !list.isProcessing());
		return list;
	}

	/** Row i of a list, drawn by its adapter as the list would. */
	protected static View row(RefreshListView list, int i) {
		// A null convertView gives a fresh row each call, not the view on screen.
		return list.getAdapter().getView(i, null, list.getListView());
	}

	/** The text of every row of a list, each row's texts joined by "|". */
	protected static List<String> shown(RefreshListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			out.add(String.join("|", texts(row(list, i))));
		}
		return out;
	}

	/** Taps row i of a list. */
	protected static void tapRow(RefreshListView list, int i) {
		ListView lv = list.getListView();
		lv.performItemClick(row(list, i), i, i);
	}

	/** Whether the list shows its "load more" footer. */
	protected static boolean hasMore(RefreshListView list) {
		// Any footer counts as the "load more" one.
		return list.getListView().getFooterViewsCount() > 0;
	}

	/** Whether tab i of the square shows its "new" badge. */
	protected static boolean badge(Piazza piazza, int i) {
		ViewGroup tabs = (ViewGroup) piazza.findViewById(R.id.tabs);
		return tabs.getChildAt(i).findViewById(R.id.new_marker_view).getVisibility() == View.VISIBLE;
	}

	protected static JSONObject first(JSONArray a) throws Exception {
		return a.getJSONObject(0);
	}
}
