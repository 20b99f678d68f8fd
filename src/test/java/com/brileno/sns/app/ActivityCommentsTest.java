/*
 * Drives the square's comments screen from start to end against the local server. Activities and
 * comments are seeded by posting actions as other accounts; then the app signs in as ME, and its
 * screens are opened and tapped as a user would. The tests check that replies, praise and
 * deletions show in both the comments screen and the square's middle page and reach the server's
 * stored rows. They also check that a user's activities open from their profile, and that the sync
 * service's comment notification opens the list of comments on my activities.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import com.brileno.sns.app.editor.RefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ActivityCommentsTest extends SquareTestCase {

	/** Opens the comments of row i of the square's middle page. */
	private static CommentsListView open(MainTabActivity main, int i) throws Exception {
		// Tapping the row starts CommentsListView, which is then built from the started intent;
		// idle is run on its list before it is returned.
		tapRow(page((Piazza) tab(main), 1), i);
		CommentsListView comments = (CommentsListView) next(main);
		idle(list(comments));
		return comments;
	}

	private static RefreshListView list(CommentsListView comments) {
		return (RefreshListView) comments.findViewById(R.id.refresh_root);
	}

	private static String header(CommentsListView comments) {
		// Joins the visible texts of the activity header in layout order, so a label followed by
		// its count reads as a segment such as "|label|1|".
		return String.join("|", texts(comments.findViewById(R.id.activity_view)));
	}

	/** The context menu of comment row i, as a long-press opens it. */
	private static Menu menu(CommentsListView comments, int i) throws Exception {
		ListView lv = comments.getListView();
		// The child view must exist before its context menu can be shown, so the main looper runs
		// until the list has more than i rows.
		waitUntil(() -> lv.getChildCount() > i);
		lv.showContextMenuForChild(lv.getChildAt(i));
		// The window's menu is read from its private field mContextMenu; a size of 0 means the row
		// offers no action.
		return (Menu) field(comments.getWindow(), "mContextMenu");
	}

	private static void send(CommentsListView comments, String text) {
		EditText edit = (EditText) comments.findViewById(R.id.content_view);
		edit.setText(text);
		comments.findViewById(R.id.send_btn).performClick();
	}

	@Test
	public void commentsRepliesAndPraiseShowAndUpdateTheSquare() throws Exception {
		others();
		String anas = postActivity(ANA, "周末去爬山");
		post(ANA, "activity.do?addComment", "activityid", anas, "content", "有人一起吗");
		MainTabActivity main = signIn();
		Piazza piazza = piazza(main);
		CommentsListView comments = open(main, 0);
		// One comment was posted above, so the header ends with a comment count of 1.
		assertTrue(header(comments), header(comments).startsWith("安娜|") && header(comments).contains("|周末去爬山|赞|评论|1|"));
		// A comment row reads author, then a time of the form dd:dd, then the content.
		assertTrue(shown(list(comments)).get(0).matches("安娜\\|\\d\\d:\\d\\d\\|有人一起吗"));

		// Tapping a comment makes the next send a reply to its author, which the input's hint
		// shows.
		list(comments).getListView().performItemClick(row(list(comments), 0), 0, 0);
		assertEquals("回复：安娜", ((EditText) comments.findViewById(R.id.content_view)).getHint().toString());
		send(comments, "我去");
		// Each send adds one row, so the count goes from 1 to 2 to 3; waiting for isProcessing to
		// turn false lets the refresh finish before the next send.
		waitUntil(() -> list(comments).getAdapter().getCount() == 2 && !list(comments).isProcessing());
		send(comments, "带水");
		waitUntil(() -> list(comments).getAdapter().getCount() == 3 && !list(comments).isProcessing());
		// Newest first: row 0 is the plain comment, and row 1 is the reply, shown with a reply
		// prefix and the author's name.
		assertTrue(shown(list(comments)).get(0).endsWith("|带水"));
		assertTrue(shown(list(comments)).get(1).endsWith("|回复安娜：我去"));
		assertTrue(header(comments).contains("|评论|3|"));
		// The square's row shows the new count as well, without any refresh being asked for here.
		assertTrue(shown(page(piazza, 1)).get(0).contains("|评论|3|"));

		JSONArray server = rows(ANA, "activity.do?getCommentList", "activityid", anas);
		// Only the reply (row 1) carries receid, set to the author it answered.
		assertEquals(ANA, server.getJSONObject(1).getString("receid"));
		assertFalse(server.getJSONObject(0).has("receid"));

		// top_btn praises the activity; the header, the square and the server's top_count all move
		// to 1.
		comments.findViewById(R.id.top_btn).performClick();
		waitUntil(() -> header(comments).contains("|赞|1|"));
		assertTrue(shown(page(piazza, 1)).get(0).contains("|赞|1|"));
		assertEquals(1, first(rows(ANA, "activity.do?type=1")).getInt("top_count"));
	}

	@Test
	public void removingACommentIsOfferedToTheActivityOwnerAndTheCommentOwner() throws Exception {
		others();
		register(ME, "我", 1);
		String anas = postActivity(ANA, "安娜的动态");
		String mine = postActivity(ME, "我的动态");
		post(BO, "activity.do?addComment", "activityid", anas, "content", "波波说");
		post(ME, "activity.do?addComment", "activityid", anas, "content", "我说");
		post(BO, "activity.do?addComment", "activityid", mine, "content", "波波在我这说");
		// The server lists comments newest first, so row 1 is BO's comment on ANA's activity.
		String bos = rows(ME, "activity.do?getCommentList", "activityid", anas).getJSONObject(1).getString("commentid");
		// ME owns neither that comment nor ANA's activity, so the server refuses to delete it.
		assertFalse(post(ME, "activity.do?delComment", "activityid", anas, "commentid", bos).getBoolean("success"));
		MainTabActivity main = signIn();
		piazza(main);

		// Newest first: the square's row 1 is ANA's activity and row 0 is ME's.
		CommentsListView comments = open(main, 1);
		// BO's comment on ANA's activity offers no menu item to ME.
		assertEquals(0, menu(comments, 1).size());
		Menu menu = menu(comments, 0);
		assertEquals("删除评论", menu.getItem(0).getTitle().toString());
		// The menu item's id is the string resource id, so it is used to trigger the removal.
		menu.performIdentifierAction(R.string.menu_remove_comment, 0);
		waitUntil(() -> list(comments).getAdapter().getCount() == 1 && !list(comments).isProcessing());
		JSONArray left = rows(ME, "activity.do?getCommentList", "activityid", anas);
		assertEquals(1, left.length());
		assertEquals("波波说", first(left).getString("content"));
		assertTrue(header(comments).contains("|评论|1|"));
		comments.finish();

		CommentsListView onMine = open(main, 0);
		// On ME's own activity, BO's comment can be removed by ME as the activity owner.
		menu(onMine, 0).performIdentifierAction(R.string.menu_remove_comment, 0);
		waitUntil(() -> list(onMine).getAdapter().getCount() == 0 && !list(onMine).isProcessing());
		assertEquals(0, rows(ME, "activity.do?getCommentList", "activityid", mine).length());
	}

	@Test
	public void aUsersActivitiesOpenFromTheirProfile() throws Exception {
		others();
		postActivity(ANA, "一");
		postActivity(BO, "波波的");
		postActivity(ANA, "二");
		MainTabActivity main = signIn();
		RefreshListView middle = page(piazza(main), 1);

		// The gift button starts GiftCenter with the row author's userid; the intent is only
		// checked here, not launched.
		row(middle, 0).findViewById(R.id.gift_btn).performClick();
		Intent gift = shadowOf(main).getNextStartedActivity();
		assertEquals(GiftCenter.class.getName(), gift.getComponent().getClassName());
		assertEquals(ANA, gift.getStringExtra("userid"));

		row(middle, 0).findViewById(R.id.header_icon).performClick();
		UserInfoActivity profile = (UserInfoActivity) next(main);
		// activity_settings is shown only once the profile has loaded; its first child opens the
		// activities list.
		waitUntil(() -> profile.findViewById(R.id.activity_settings).isShown());
		((android.view.ViewGroup) profile.findViewById(R.id.activity_settings)).getChildAt(0).performClick();
		ActivitiesList activities = (ActivitiesList) next(profile);
		RefreshListView list = idle((RefreshListView) activities.findViewById(R.id.activities_view));
		assertTrue(texts(activities).contains("安娜的动态"));
		// Only ANA's two posts are listed, newest first, with BO's left out.
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(shown(list).get(0).contains("|二|") && shown(list).get(1).contains("|一|"));

		activities.getListView().performItemClick(row(list, 1), 1, 1);
		CommentsListView comments = (CommentsListView) next(activities);
		assertTrue(header(comments).contains("|一|"));
	}

	@Test
	public void theNewestCommentIsSyncedAndItsNotificationOpensMyComments() throws Exception {
		others();
		register(ME, "我", 1);
		String mine = postActivity(ME, "我的动态");
		// With nothing new, the reply has no results.
		assertFalse(post(ME, "activity.do?getCommentINew").has("results"));
		post(ANA, "activity.do?addComment", "activityid", mine, "content", "沙发");
		post(BO, "activity.do?topActivity", "activityid", mine);
		JSONObject news = post(ME, "activity.do?getCommentINew").getJSONObject("results");
		assertEquals(2, news.getJSONObject("result").getInt("isActy"));
		// Passing the returned syntime back gives no results, as nothing is newer than that time.
		assertFalse(post(ME, "activity.do?getCommentINew", "synTime", news.getString("syntime")).has("results"));

		MainTabActivity main = signIn();
		// Delivers the service starts that signing in requested, which runs the sync that posts
		// notification 3.
		startServices();
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		waitUntil(() -> shadowOf(nm).getNotification(3) != null);
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals("波波顶了你的动态", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// stored in the same step of the sync thread, right after a cached avatar's notification
		waitUntil(() -> news.optString("syntime").equals(com.brileno.sns.app.data.UserInfoSettings.getCurrentUserInfo("comment_syntime")));

		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		// The content intent's target is resolved from the manifest and launched as a
		// MainTabActivity.
		Piazza piazza = piazza((MainTabActivity) launch(target(open).asSubclass(MainTabActivity.class), open));
		RefreshListView middle = page(piazza, 1);
		assertEquals("activity.do?getMyCommentIList", middle.getRequestAction());
		// Both the comment and BO's praise are listed; row 1 is the older one, the comment.
		assertEquals(2, middle.getAdapter().getCount());
		assertTrue(shown(middle).get(1).startsWith("安娜|") && shown(middle).get(1).contains("|回复了你的动态：沙发|"));

		tapRow(middle, 1);
		// The comments screen is started from the tab host, piazza's parent, so it is taken from
		// there.
		CommentsListView comments = (CommentsListView) next(piazza.getParent());
		waitUntil(() -> header(comments).contains("|我的动态|"));
		idle(list(comments));
		assertTrue(shown(list(comments)).get(0).endsWith("|沙发"));
		assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
	}
}
