/*
 * Covers the friends screen: three pager pages of relations, labelled as ones ME likes, ones who
 * like ME and mutual, with grid and list views, row actions, the long-press menu, paging sync and
 * loading another user's friends. Relations are made on the server with attention.do calls before
 * the screen is opened or refreshed, and each check waits until the page rows or the local friend
 * counts match. Rows are read as text with the grid's age suffix turned into "+", so grid and list
 * rows can be told apart by name.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RadioButton;

import com.brileno.sns.app.adapter.FriendsAdapter;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.FriendsLoader;
import com.brileno.sns.app.http.bean.UserBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FriendsTest extends SocialCase {

	/**
	 * Signs in and checks the friend tab button so the tab host shows the friend list.
	 */
	private static FriendListActivity friends() throws Exception {
		MainTabActivity main = signIn();
		((RadioButton) main.findViewById(R.id.btn_friend)).setChecked(true);
		return (FriendListActivity) tab(main);
	}

	/** The grid or list shown on a friend page. */
	private static AbsListView page(FriendListActivity friends, int type) {
		ViewGroup pager = (ViewGroup) friends.findViewById(R.id.friends_view);
		// Pages are searched in turn, each with a grid and a list id; the first view whose adapter
		// has the wanted type is returned, or null while none is loaded.
		for (int i = 0; i < pager.getChildCount(); i++) {
			for (int id : new int[] { R.id.grid_list, R.id.list_view }) {
				AbsListView list = (AbsListView) pager.getChildAt(i).findViewById(id);
				if (list.getAdapter() != null && ((FriendsAdapter) list.getAdapter()).getFriendType() == type) {
					return list;
				}
			}
		}
		return null;
	}

	/** The first text of each row of a friend page, as laid out: "name age" in the grid. */
	private static List<String> rows(FriendListActivity friends, int type) {
		// The page is given a short run first so its children are laid out before being read.
		runFor(50);
		List<String> rows = new ArrayList<String>();
		AbsListView list = page(friends, type);
		// Only laid-out children are read, and a page not yet found yields no rows.
		for (int i = 0; list != null && i < list.getChildCount(); i++) {
			// In the grid the first text is name and age, so "小红" with its age becomes "小红+"; list
			// rows keep the bare name.
			rows.add(texts(list.getChildAt(i)).get(0).replace(" " + s(R.string.age_text, AGE), "+"));
		}
		return rows;
	}

	private static View row(FriendListActivity friends, int type, String name) {
		// Rows are looked up in their grid form, so this works only while the grid is shown; a
		// missing name gives index -1, for which getChildAt returns null.
		return page(friends, type).getChildAt(rows(friends, type).indexOf(name + "+"));
	}

	/**
	 * Selects the page by its pager index, which equals its type, and refreshes so it loads from
	 * the server.
	 */
	private static void show(FriendListActivity friends, int type) {
		((ViewPager) friends.findViewById(R.id.friends_view)).setCurrentItem(type);
		friends.findViewById(R.id.refresh_btn).performClick();
	}

	private static String tabs(FriendListActivity friends) {
		return texts(friends.findViewById(R.id.tabs)).toString();
	}

	@Test
	public void threePagesOfRelationsWithTheirActions() throws Exception {
		register(ME, "我", 1);
		register("b", "小红", 0);
		register("c", "小兰", 0);
		register("d", "小芳", 0);
		post(ME, "attention.do?add", "attentionId", "b");
		post(ME, "attention.do?add", "attentionId", "c");
		post("b", "attention.do?add", "attentionId", ME);
		post("d", "attention.do?add", "attentionId", ME);
		FriendListActivity friends = friends();
		// ME likes b and c, while b and d like ME, so page 0 shows b and c, page 1 shows b and d,
		// and page 2, once ME likes d back, shows b and d.
		show(friends, 0);
		waitUntil(() -> rows(friends, 0).size() == 2);
		assertEquals("[小红+, 小兰+]", rows(friends, 0).toString()); // name and age under each icon
		// The current tab shows its count as a separate text; the other tabs show theirs in
		// brackets.
		assertEquals("[我喜欢的, 2, 喜欢我的(0), 相互喜欢(0)]", tabs(friends));
		friends.findViewById(R.id.switch_view).performClick();
		assertEquals("[小红, 小兰]", rows(friends, 0).toString()); // as a list
		friends.findViewById(R.id.switch_view).performClick();

		show(friends, 1);
		waitUntil(() -> rows(friends, 1).size() == 2);
		assertEquals("[我喜欢的(2), 喜欢我的, 2, 相互喜欢(0)]", tabs(friends));
		assertEquals("[小红+, 小芳+]", rows(friends, 1).toString());
		row(friends, 1, "小芳").findViewById(R.id.action_btn).performClick(); // like back
		// Liking back makes ME like d on the server and marks d locally as a friend of type 0.
		waitUntil(() -> likes(ME, "d") && new UserInfo("d").isFriend(0));

		show(friends, 2);
		waitUntil(() -> rows(friends, 2).size() == 2);
		assertEquals("[小红+, 小芳+]", rows(friends, 2).toString());
		row(friends, 2, "小芳").findViewById(R.id.action_btn).performClick(); // chat, once the own profile is complete
		// ME's profile is not complete here, so the chat button only shows the set-up prompt.
		assertEquals(s(R.string.confrim_set_userinfo), dialogText());
		// A plain click on a row starts b's profile from the parent tab activity.
		page(friends, 2).performItemClick(row(friends, 2, "小红"), 0, 0);
		assertEquals("b", ((UserInfo) started(friends.getParent()).getSerializableExtra("user")).getUserId());

		// The first long-press item removes the like; after confirming, b leaves the mutual page
		// and the server and is no friend of type 0 or 2 locally, leaving 2 of type 0, c and d.
		row(friends, 2, "小红").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(s(R.string.confrim_disattention), dialogText());
		press(R.id.yes_btn);
		waitUntil(() -> rows(friends, 2).size() == 1);
		assertFalse(likes(ME, "b"));
		assertFalse(new UserInfo("b").isFriend(0));
		assertFalse(new UserInfo("b").isFriend(2));
		assertEquals(2, UserInfo.getFriendsCount(0));
	}

	@Test
	public void syncPagesUntilAnEmptyPageAndDropsWhoLeft() throws Exception {
		register(ME, "我", 1);
		// Twelve users like ME, and the local count must reach 12 through the sync.
		for (int i = 0; i < 12; i++) {
			register("f" + i, "朋友" + i, 0);
			post("f" + i, "attention.do?add", "attentionId", ME);
		}
		FriendListActivity friends = friends();
		show(friends, 1);
		waitUntil(() -> UserInfo.getFriendsCount(1) == 12 && tabs(friends).contains("12"));
		post("f3", "attention.do?del", "attentionId", ME);
		post("f11", "attention.do?del", "attentionId", ME);
		// The attention_add push starts a new sync, which drops the two who left, f3 and f11: 12 -
		// 2 = 10.
		push("attention_add");
		waitUntil(() -> UserInfo.getFriendsCount(1) == 10);
		assertFalse(new UserInfo("f3").isFriend(1));
		assertTrue(new UserInfo("f4").isFriend(1));
		for (int i = 0; i < 12; i++) {
			post("f" + i, "attention.do?del", "attentionId", ME);
		}
		// With every like removed, a refresh empties the local list to 0.
		friends.findViewById(R.id.refresh_btn).performClick();
		waitUntil(() -> UserInfo.getFriendsCount(1) == 0);
	}

	@Test
	public void anotherUsersFriendsComeInOnePage() throws Exception {
		signIn();
		register("f0", "朋友0", 0);
		post("f0", "attention.do?add", "attentionId", ME);
		List<List<UserBean>> got = new ArrayList<List<UserBean>>();
		// Loads f0's friends of type 0 directly; only onFriendsLoaded records anything, and f0
		// likes ME, so ME comes back first in the single delivered list.
		new FriendsLoader("f0", 0, true) {
			public void onFriendsLoaded(List<UserBean> friends) {
				got.add(friends);
			}

			public void onCancelled() {
			}

			public void onTimeout() {
			}
		}.load();
		waitUntil(() -> got.size() == 1);
		assertEquals(ME, got.get(0).get(0).getUserId());
	}
}
