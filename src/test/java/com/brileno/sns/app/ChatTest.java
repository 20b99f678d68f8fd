/*
 * Covers chat between ME and PEER on top of MessagesTestCase: composing and sending from a chat
 * opened through a profile, receiving by polling, the conversation list, chat backgrounds and
 * random quick phrases. Messages reach the server through send, and the device sees them only
 * after poll, so every screen check waits with waitUntil. Results are checked three ways: the rows
 * shown, server records read back with synced and post, and local state such as stored UserInfo,
 * the new-message count and notifications.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.utils.Utils;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends MessagesTestCase {

	@Test
	public void chatWithAPeerOpenedFromItsProfile() throws Exception {
		MainTabActivity main = start();
		UserInfoActivity.showUser(main, new UserInfo(new UserBean(profile(ME, PEER).getJSONObject("userInfo"))));
		// showUser starts the profile from the main screen, and open returns a controller for the
		// started activity; the root view only becomes visible once the profile has loaded.
		UserInfoActivity profile = open(main, UserInfoActivity.class).get();
		waitUntil(() -> profile.findViewById(R.id.root_view).getVisibility() == View.VISIBLE);
		profile.findViewById(R.id.tab_chat).performClick();
		ActivityController<ChatActivity> controller = open(profile, ChatActivity.class);
		ChatActivity chat = controller.get();
		EditText text = chat.findViewById(R.id.content_view);

		// a quick phrase of msg.do?contents from the panel of its button, then an emoticon
		View phrases = chat.findViewById(R.id.message_content);
		chat.findViewById(R.id.btn_message_content).performClick();
		assertEquals(View.VISIBLE, phrases.getVisibility());
		// The second child of the panel holds the phrases; clicking its first one fills the input
		// and closes the panel.
		TextView phrase = (TextView) ((ViewGroup) ((ViewGroup) phrases).getChildAt(1)).getChildAt(0);
		phrase.performClick();
		assertEquals(View.GONE, phrases.getVisibility());
		chat.findViewById(R.id.btn_expression).performClick();
		GridView faces = (GridView) ((ViewGroup) chat.findViewById(R.id.expression_selector)).getChildAt(0);
		// Item 0 of the emoticon grid appends a code starting with "[e" after the phrase, which
		// the sent row later draws as one image.
		faces.performItemClick(null, 0, 0);
		String typed = text.getText().toString();
		assertTrue(typed, typed.startsWith(phrase.getText() + "[e"));

		// sent: the unknown peer fetched, the row shown with its picture, the peer gets it
		assertNull(UserInfo.restore(PEER));
		chat.findViewById(R.id.send_btn).performClick();
		ListView list = chat.getListView();
		waitUntil(() -> rows(list).size() == 1);
		assertNotNull(UserInfo.restore(PEER));
		assertEquals("", text.getText().toString());
		// The only message sits at adapter position 1, and its emoticon code is drawn as exactly
		// one ImageSpan.
		TextView out = list.getAdapter().getView(1, null, list).findViewById(R.id.message_content_out);
		assertEquals(1, ((Spanned) out.getText()).getSpans(0, out.length(), ImageSpan.class).length);
		List<JSONObject> got = synced(PEER, "");
		assertEquals(typed, got.get(0).getString("content"));
		// The stored record joins the peer, a 1, the text and the sendtime with '|'; the server
		// gives sendtime in seconds, hence the factor 1000.
		assertEquals(PEER + "|1|" + typed + "|" + got.get(0).getLong("sendtime") * 1000, stored().get(0));

		// the peer's answer comes with the next poll, on screen and as a notification
		send(PEER, ME, "你好呀");
		poll();
		// The second row and the notification both come from the same poll, so a single wait
		// covers both.
		waitUntil(() -> rows(list).size() == 2 && notification(0) != null);
		assertTrue(rows(list).get(1).endsWith("你好呀"));
		assertEquals("你有一条新消息|你好呀", notification(0));

		chat.findViewById(R.id.btn_gift).performClick();
		// The gift button starts GiftCenter for this peer, passing its id as userid.
		Intent gift = shadowOf(chat).getNextStartedActivity();
		assertEquals(GiftCenter.class.getName(), gift.getComponent().getClassName());
		assertEquals(PEER, gift.getStringExtra("userid"));
		chat.findViewById(R.id.bg_change).performClick();
		assertNotNull(open(chat, ChatBgListActivity.class).get());

		// leaving marks the messages seen and takes the notification away
		controller.pause().stop().destroy();
		waitUntil(() -> notification(0) == null);
		assertEquals(0, MessageInfo.getNewMsgCount());
	}

	@Test
	public void conversationsShowEachPeerWithItsNewestMessageAndUnreadCount() throws Exception {
		// vip-1 is registered and made VIP so that its conversation is pinned above PEER's.
		register("vip-1", "大卫", 1);
		data.makeVip("vip-1");
		MainTabActivity main = start();
		ConversationActivity conv = conversations(main);
		send("vip-1", ME, "早上好");
		send(PEER, ME, "在吗");
		// sendtime is kept in whole seconds, so without this pause both PEER messages could share
		// one time and the newest could not be told apart.
		Thread.sleep(1100);
		send(PEER, ME, "晚上一起吃饭吧");
		poll();
		ListView list = conv.getListView();
		// Rows read as name|time|newest text|unread count; PEER's row shows its later message and
		// 2 unread, yet the VIP row comes first though its message is older.
		waitUntil(() -> rows(list).size() == 2 && rows(list).get(1).contains("小红"));
		// the VIP pinned above the newer conversation
		assertTrue(rows(list).get(0), rows(list).get(0).matches("大卫\\|.*\\|早上好\\|1"));
		assertTrue(rows(list).get(1), rows(list).get(1).matches("小红\\|.*\\|晚上一起吃饭吧\\|2"));
		View vipRow = list.getAdapter().getView(0, null, list);
		assertEquals(View.VISIBLE, vipRow.findViewById(R.id.top_icon).getVisibility());

		// the advert row
		View advert = conv.findViewById(R.id.adv_container);
		waitUntil(() -> advert.getVisibility() == View.VISIBLE);
		// Clicking the advert picture starts BillingList; the close button then hides the advert.
		advert.findViewById(R.id.adv_pic).performClick();
		assertEquals(BillingList.class.getName(), shadowOf(conv).getNextStartedActivity().getComponent().getClassName());
		advert.findViewById(R.id.adv_close).performClick();
		assertEquals(View.GONE, advert.getVisibility());

		// mark all seen
		View ignore = conv.findViewById(R.id.ignore_msgs);
		assertEquals(View.VISIBLE, ignore.getVisibility());
		ignore.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		// After the yes answer the button turns INVISIBLE, the notification goes, and the rows
		// lose their unread-count part.
		waitUntil(() -> ignore.getVisibility() == View.INVISIBLE && notification(0) == null);
		assertTrue(rows(list).get(1), rows(list).get(1).matches("小红\\|[^|]*\\|晚上一起吃饭吧"));

		// delete the conversation with PEER from its long-press menu
		View row = list.getAdapter().getView(1, null, list);
		// The long-press menu is driven directly: a RoboMenuItem for the remove item whose menu
		// info points at adapter position 1, PEER's row, as a real context menu would.
		conv.onContextItemSelected(new RoboMenuItem(R.string.menu_remove_message) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return new AdapterView.AdapterContextMenuInfo(row, 1, 1);
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
		waitUntil(() -> rows(list).size() == 1);
		assertTrue(rows(list).get(0).startsWith("大卫"));
		// On the server only the VIP's message to ME remains, so deleting the conversation also
		// removed PEER's messages there.
		List<JSONObject> left = synced(ME, "");
		assertEquals(1, left.size());
		assertEquals("vip-1", left.get(0).getString("senderid"));
	}

	@Test
	public void chatBackgroundFromTheListResetAndFromAPicture() throws Exception {
		MainTabActivity main = start();
		// Background 3 is chosen on the server before the chat opens, so loading the chat stores
		// that url locally.
		post(ME, "pageElemants.do?saveUserBackImage", "imageid", "3");
		send(PEER, ME, "你好");
		ConversationActivity conv = conversations(main);
		poll();
		ListView rows = conv.getListView();
		waitUntil(() -> rows(rows).size() == 1);
		// Clicking the only conversation opens its chat from the main screen.
		rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
		ChatActivity chat = open(main, ChatActivity.class).get();
		// LianaiApp.loadChatBg keeps the server's choice, drawn from the next opening on
		waitUntil(() -> server.staticUrl("chatbg_3").equals(UserInfoSettings.getCurrentUserInfo("chat_background")));

		// preview one and set it
		ChatBgListActivity bgList = backgrounds(chat);
		ListView list = bgList.findViewById(android.R.id.list);
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		waitUntil(() -> adapter.getWrappedAdapter().getCount() == 10);
		// The list adapter is wrapped with a header, so wrapped item 1 is clicked as list position
		// 2, once ten backgrounds have loaded.
		list.performItemClick(adapter.getWrappedAdapter().getView(1, null, list), 2, 1);
		ChatBgPreview preview = open(bgList, ChatBgPreview.class).get();
		waitUntil(() -> preview.findViewById(R.id.info_pannel).getVisibility() == View.VISIBLE);
		// The preview shows the chosen background's title and description; setting it finishes the
		// preview and the list, saves chatbg_2 on the server and draws it behind the chat.
		assertEquals("海边", ((TextView) preview.findViewById(R.id.title)).getText().toString());
		assertEquals("安静的海岸", ((TextView) preview.findViewById(R.id.description)).getText().toString());
		preview.findViewById(R.id.action_icon).performClick();
		waitUntil(() -> preview.isFinishing() && bgList.isFinishing());
		assertEquals(server.staticUrl("chatbg_2"), chosen());
		waitUntil(() -> chat.getListView().getBackground() instanceof BitmapDrawable);

		// reset
		ChatBgListActivity again = backgrounds(chat);
		// Reset removes the background from the chat and from the server, so chosen returns null.
		again.findViewById(R.id.reset_bg).performClick();
		waitUntil(() -> chat.getListView().getBackground() == null);
		assertNull(chosen());

		// a picture of the phone, through the picker and the photo editor
		ChatBgListActivity local = backgrounds(chat);
		local.findViewById(R.id.set_local).performClick();
		// Setting a local picture asks for one with ACTION_GET_CONTENT; the test answers with a
		// file it downloads from the test server into the cache.
		Intent pick = shadowOf(local).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		File picture = new File(app().getCacheDir(), "picture.png");
		try (InputStream in = new URL(server.staticUrl("picture")).openStream()) {
			Files.write(picture.toPath(), in.readAllBytes());
		}
		shadowOf(local).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// The picked picture then goes to a photo editor; feeding the editor's result intent back
		// to the list saves the file uri as the local background and shows a success toast.
		Intent edit = shadowOf(local).peekNextStartedActivityForResult().intent;
		Activity editor = next(local);
		shadowOf(local).receiveResult(edit, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
		assertEquals("设置成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Uri.fromFile(picture).toString(), UserInfoSettings.getCurrentUserInfo("local_chat_background"));
		// Running the main looper lets the chat draw the new local picture.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(chat.getListView().getBackground() instanceof BitmapDrawable);
	}

	@Test
	public void fiveDistinctQuickPhrasesAreDrawnFromMore() throws Exception {
		List<String> all = Arrays.asList("一", "二", "三", "四", "五", "六", "七");
		// Seven comma-separated phrases are stored; getMessageContent returns five of them with no
		// repeats.
		SystemSettings.putSetting("content", String.join(",", all));
		List<String> picked = Arrays.asList(SystemSettings.getMessageContent());
		assertEquals(5, new HashSet<String>(picked).size());
		assertTrue(all.containsAll(picked));
		// a range below zero reaches each of its values
		Integer[][] drawn = new Integer[1][];
		// The draw runs on a daemon thread joined for at most five seconds, so a draw that never
		// ends fails the test instead of blocking it; the one-element array carries the result out
		// of the lambda.
		Thread draw = new Thread(() -> drawn[0] = Utils.random(-4, 3, 7));
		draw.setDaemon(true);
		draw.start();
		draw.join(5000);
		assertEquals(7, new HashSet<Integer>(Arrays.asList(drawn[0])).size());
	}

	/**
	 * Each part of the test opens its own background list from the chat's button.
	 */
	private static ChatBgListActivity backgrounds(ChatActivity chat) {
		chat.findViewById(R.id.bg_change).performClick();
		return open(chat, ChatBgListActivity.class).get();
	}

	/** The url of the chat background the server keeps for ME, or null. */
	private static String chosen() throws Exception {
		// When no background is kept the server answers without results, hence the null check.
		JSONObject r = post(ME, "pageElemants.do?getUserBackImage").optJSONObject("results");
		return r == null ? null : r.getJSONObject("result").getString("url");
	}
}
