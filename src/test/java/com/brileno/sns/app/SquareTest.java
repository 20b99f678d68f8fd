/*
 * Exercises the activity square (Piazza) in the main tabs against the test server. It covers the
 * three pages (daily stars, a switchable middle page and the user's own posts), posting with an
 * emoticon, praise, deletion, paging, the caches across a restart, and the badges and intents that
 * open a page. Data is seeded through server actions with SquareTestCase helpers, and the screen
 * is reached by piazza(signIn()). Lists are read row by row through shown(...), so assertions
 * compare each row's texts joined by "|". Pages are reached by reflection on Piazza's fields, so
 * the tests depend on those field names.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brileno.sns.app.editor.RefreshListView;

import java.util.Arrays;

import org.junit.Test;

public class SquareTest extends SquareTestCase {

	/** Picks a title of the middle page's popup (title_btn). */
	private static void switchMiddle(Piazza piazza, String title) throws Exception {
		piazza.findViewById(R.id.title_btn).performClick();
		// The popup has no view id, so it is read from Piazza's mPopupWindow field.
		PopupWindow popup = (PopupWindow) field(piazza, "mPopupWindow");
		assertTrue(popup.isShowing());
		ListView types = (ListView) popup.getContentView().findViewById(R.id.type_list);
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			if (title.equals(types.getAdapter().getItem(i))) {
				types.performItemClick(null, i, i);
			}
		}
		assertFalse(popup.isShowing());
		idle(page(piazza, 1));
	}

	private static void selectTab(Piazza piazza, int i) {
		((ViewGroup) piazza.findViewById(R.id.tabs)).getChildAt(i).performClick();
	}

	private static String tabTitle(Piazza piazza, int i) {
		// The tab title is the text_view inside child i of the tabs row.
		ViewGroup tab = (ViewGroup) ((ViewGroup) piazza.findViewById(R.id.tabs)).getChildAt(i);
		return ((TextView) tab.findViewById(R.id.text_view)).getText().toString();
	}

	@Test
	public void theSquareShowsStarsAllProvinceCityCommentsAndMine() throws Exception {
		// Seeds three posts, oldest first: ME's, bo's and then ana's. bo praises ME's post and ana
		// comments on it, all before sign-in so the first load sees everything.
		others();
		register(ME, "我", 1);
		String mine = postActivity(ME, "我的第一条");
		postActivity(BO, "上海你好");
		postActivity(ANA, "北京的早晨");
		post(BO, "activity.do?topActivity", "activityid", mine);
		post(ANA, "activity.do?addComment", "activityid", mine, "content", "不错");
		Piazza piazza = piazza(signIn());

		RefreshListView middle = page(piazza, 1);
		assertEquals("全部活动", tabTitle(piazza, 1));
		// The time and age parts vary with the clock and the current year, so replaceFirst cuts
		// them out. The rows come newest first, and only ME's row carries the praise and comment
		// counts of 1.
		assertEquals(Arrays.asList("安娜|北京 东城区|北京的早晨|赞|评论|送礼", "波波|上海 黄浦区|上海你好|赞|评论|送礼",
				"我|北京 东城区|我的第一条|赞|1|评论|1|送礼"), shown(middle).stream()
						.map(s -> s.replaceFirst("\\|\\d\\d:\\d\\d\\|\\d+岁", "")).collect(java.util.stream.Collectors.toList()));

		selectTab(piazza, 0);
		// The daily page loads when its tab is selected, so it is waited on. Its first row starts
		// with 1 and ME's name, ME's post being the only praised one.
		RefreshListView daily = idle(page(piazza, 0));
		assertEquals(0, ((ViewPager) piazza.findViewById(R.id.activities_views)).getCurrentItem());
		assertEquals(3, daily.getAdapter().getCount());
		assertTrue(shown(daily).get(0).startsWith("1|我|"));

		// ana shares ME's province and city and bo has neither, so the province and city views
		// each hold two rows, with ana's newer post first.
		switchMiddle(piazza, "同省活动");
		assertEquals("同省活动", tabTitle(piazza, 1));
		assertEquals(2, middle.getAdapter().getCount());
		assertTrue(shown(middle).get(0).contains("北京的早晨"));
		switchMiddle(piazza, "同城活动");
		assertEquals(2, middle.getAdapter().getCount());
		// My comments lists what others did to ME's posts, newest first: ana's comment, then bo's
		// praise, each ending with the post's text.
		switchMiddle(piazza, "我的评论");
		assertEquals(2, middle.getAdapter().getCount());
		assertTrue(shown(middle).get(0).endsWith("|回复了你的动态：不错|我的第一条"));
		assertTrue(shown(middle).get(1).startsWith("波波|") && shown(middle).get(1).endsWith("|顶了你的动态|我的第一条"));

		selectTab(piazza, 2);
		RefreshListView mineList = idle(page(piazza, 2));
		assertEquals(1, mineList.getAdapter().getCount());
		// Rows of ME's own posts show the delete button.
		assertEquals(View.VISIBLE, row(mineList, 0).findViewById(R.id.delete_btn).getVisibility());
	}

	@Test
	public void aPostIsSentWithItsEmoticonAndShowsOnMine() throws Exception {
		MainTabActivity main = signIn();
		Piazza piazza = piazza(main);
		piazza.findViewById(R.id.add_btn).performClick();
		ComposeActiviity compose = (ComposeActiviity) next(main);

		// Sending with no text does nothing: the compose screen stays open and the server holds no
		// activity for ME.
		compose.findViewById(R.id.send_btn).performClick();
		runFor(500);
		assertFalse(compose.isFinishing());
		assertEquals(0, rows(ME, "activity.do?type=1").length());

		EditText text = (EditText) compose.findViewById(R.id.content_view);
		text.setText("开心");
		compose.findViewById(R.id.btn_expression).performClick();
		// The emoticon grid is the first child of expression_selector; clicking item 0 adds one
		// emoticon to the text.
		GridView grid = (GridView) ((ViewGroup) compose.findViewById(R.id.expression_selector)).getChildAt(0);
		grid.performItemClick(null, 0, 0);
		compose.findViewById(R.id.send_btn).performClick();
		waitUntil(compose::isFinishing);

		String content = first(rows(ME, "activity.do?userActivityJson")).getString("content");
		// The content sent is the emoticon's bracketed code followed by the typed text. Only the
		// range of the code's four letters is matched.
		assertTrue(content, content.matches("\\[e[k-t]{4};微笑\\]开心"));
		RefreshListView mine = page(piazza, 2);
		waitUntil(() -> mine.getAdapter().getCount() == 1);
		Spanned shown = (Spanned) ((TextView) row(mine, 0).findViewById(R.id.activity_content)).getText();
		// Mine draws that code as one ImageSpan instead of the raw bracketed text.
		assertEquals(1, shown.getSpans(0, shown.length(), ImageSpan.class).length);

		RefreshListView middle = page(piazza, 1);
		// The middle page is refreshed and waited on before counting, so it shows the new post.
		middle.refresh();
		idle(middle);
		assertEquals(1, middle.getAdapter().getCount());
	}

	@Test
	public void praiseRaisesTheCountOnce() throws Exception {
		others();
		postActivity(ANA, "求赞");
		RefreshListView middle = page(piazza(signIn()), 1);

		// row(...) draws a fresh row through the adapter, so its top_btn click reaches the
		// adapter's handler.
		row(middle, 0).findViewById(R.id.top_btn).performClick();
		waitUntil(() -> shown(middle).get(0).contains("赞|1|"));
		assertEquals(1, first(rows(ANA, "activity.do?type=1")).getInt("top_count"));

		// A second praise only brings the toast: both the row and the server keep top_count at 1.
		row(middle, 0).findViewById(R.id.top_btn).performClick();
		waitUntil(() -> "你已经顶过了".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
		assertTrue(shown(middle).get(0).contains("赞|1|"));
		assertEquals(1, first(rows(ANA, "activity.do?type=1")).getInt("top_count"));
	}

	@Test
	public void deletingMyActivityTakesItOutOfTheListsAndClosesItsComments() throws Exception {
		others();
		register(ME, "我", 1);
		postActivity(ME, "要删的");
		String anas = postActivity(ANA, "安娜的");
		// The server refuses ME's deletion of ana's post with success false.
		assertFalse(post(ME, "activity.do?delActivity", "activityid", anas).getBoolean("success"));
		MainTabActivity main = signIn();
		Piazza piazza = piazza(main);
		RefreshListView middle = page(piazza, 1);
		// Newest first: ana's row 0 hides the delete button and ME's row 1 shows it.
		assertEquals(View.GONE, row(middle, 0).findViewById(R.id.delete_btn).getVisibility());
		assertEquals(View.VISIBLE, row(middle, 1).findViewById(R.id.delete_btn).getVisibility());

		// ME's post's comments screen is opened first so that the deletion can be seen closing it.
		tapRow(middle, 1);
		CommentsListView comments = (CommentsListView) next(main);
		row(middle, 1).findViewById(R.id.delete_btn).performClick();
		ActivityOptions options = (ActivityOptions) next(main);
		options.findViewById(R.id.action_delete).performClick();
		waitUntil(options::isFinishing);

		// The server keeps only ana's post, the list drops ME's row, and its comments screen
		// finishes.
		assertEquals(1, rows(ME, "activity.do?type=1").length());
		assertEquals(anas, first(rows(ME, "activity.do?type=1")).getString("activityid"));
		assertEquals(1, middle.getAdapter().getCount());
		assertTrue(comments.isFinishing());
	}

	@Test
	public void pagesFollowTheTotalAndKeepTheirPlaceWhenOthersPost() throws Exception {
		others();
		for (int i = 1; i <= 12; i++) {
			postActivity(ANA, "第" + i + "条");
		}
		RefreshListView middle = page(piazza(signIn()), 1);
		// Twelve posts fill a first page of 10 and leave the load-more footer.
		assertEquals(10, middle.getAdapter().getCount());
		assertTrue(hasMore(middle));

		// bo posts between the pages. The next page must still bring exactly the two older posts,
		// ending with the first one, and not bo's. The footer must also go at 12 rows although the
		// server total is now 13.
		postActivity(BO, "插队");
		middle.loadMore();
		idle(middle);
		assertEquals(12, middle.getAdapter().getCount());
		assertTrue(shown(middle).get(11).contains("第1条"));
		assertFalse(String.join("", shown(middle)).contains("插队"));
		assertFalse(hasMore(middle));
		assertEquals(13, post(ME, "activity.do?type=1").getJSONObject("results").getInt("total"));
	}

	@Test
	public void theCachesFillThePagesOnTheNextStart() throws Exception {
		others();
		register(ME, "我", 1);
		postActivity(ME, "我的缓存");
		postActivity(ANA, "缓存的动态");
		post(ANA, "activity.do?addComment", "activityid", first(rows(ME, "activity.do?userActivityJson"))
				.getString("activityid"), "content", "缓存的评论");
		Piazza piazza = piazza(signIn());
		selectTab(piazza, 0);
		idle(page(piazza, 0));
		selectTab(piazza, 2);
		idle(page(piazza, 2));
		switchMiddle(piazza, "我的评论");
		// Switching back leaves the middle page on all activities, which it shows with two cached
		// rows after the restart.
		switchMiddle(piazza, "全部活动");

		// Each page was loaded once while signed in. Clearing the server data means any row shown
		// after the restart can only come from the app's caches.
		data.clear();
		restartApp();
		piazza = piazza(launch(MainTabActivity.class));
		assertEquals(2, page(piazza, 0).getAdapter().getCount());
		assertEquals(2, page(piazza, 1).getAdapter().getCount());
		assertTrue(shown(page(piazza, 2)).get(0).contains("我的缓存"));
		switchMiddle(piazza, "我的评论");
		assertTrue(shown(page(piazza, 1)).get(0).contains("|回复了你的动态：缓存的评论|"));
	}

	@Test
	public void newBadgesAndTheMainTabActionsOpenTheirPage() throws Exception {
		MainTabActivity main = signIn();
		Piazza piazza = piazza(main);
		for (String what : new String[] { "DAILY", "MINE", "PROVINCE", "NEW_COMMENT" }) {
			// NEW_COMMENT gives the action com.brileno.sns.app.NITFY_NEW_COMMENT, and each other
			// name gives com.brileno.sns.app.NITFY_ACTIVITY_ plus that name, such as
			// NITFY_ACTIVITY_DAILY.
			app().sendBroadcast(new Intent("com.brileno.sns.app." + (what.startsWith("NEW") ? "NITFY_" : "NITFY_ACTIVITY_") + what));
		}
		// The short clock run lets the receivers handle the broadcasts.
		runFor(10);
		assertTrue(badge(piazza, 0));
		assertTrue(badge(piazza, 2));
		// While the middle page shows all activities, the PROVINCE and NEW_COMMENT broadcasts
		// leave its tab unmarked; only NITFY_ACTIVITY_ALL marks it.
		assertFalse(badge(piazza, 1));
		app().sendBroadcast(new Intent("com.brileno.sns.app.NITFY_ACTIVITY_ALL"));
		runFor(10);
		assertTrue(badge(piazza, 1));
		selectTab(piazza, 0);
		idle(page(piazza, 0));
		// Viewing tab 0 clears its badge.
		assertFalse(badge(piazza, 0));

		switchMiddle(piazza, "我的评论");
		// ACTION_PIAZZA_ALL, given as a new intent and followed by a resume of the square, must
		// return the middle page from my comments to all activities and select it.
		new android.app.Instrumentation().callActivityOnNewIntent(main,
				new Intent(MainTabActivity.ACTION_PIAZZA_ALL));
		new android.app.Instrumentation().callActivityOnResume(piazza);
		idle(page(piazza, 1));
		assertEquals("全部活动", tabTitle(piazza, 1));
		assertEquals(1, ((ViewPager) piazza.findViewById(R.id.activities_views)).getCurrentItem());

		// Launching with ACTION_MYCOMMENT opens the middle page on my comments with its request
		// action. loadUpdateAction then gives null once the square has shown that page.
		Piazza other = piazza(launch(MainTabActivity.class, new Intent(MainTabActivity.ACTION_MYCOMMENT)));
		assertEquals("我的评论", tabTitle(other, 1));
		assertEquals("activity.do?getMyCommentIList", page(other, 1).getRequestAction());
		assertNull(((MainTabActivity) other.getParent()).loadUpdateAction());
	}
}
