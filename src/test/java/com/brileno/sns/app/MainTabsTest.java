/*
 * Checks the main tab host after sign-in: each tab button shows its own screen, the sync service
 * is started, a GPS fix reaches both the local settings and the server, no upgrade offer appears,
 * and the tab icons switch to their new-item drawables when the news broadcast arrives. Both tests
 * work through the real activity and the test server of AppTestCase, and they tell tab icons apart
 * by the drawable resource each was created from.
 */
package com.brileno.sns.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RadioButton;

import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.bean.MessageBean;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.mgr.SyncManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The main tabs after sign-in. */
public class MainTabsTest extends AppTestCase {

	@Test
	public void tabsOpenTheirScreensTheSyncStartsAndTheLocationIsSent() throws Exception {
		LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		// The provider is enabled before signing in, and the fix simulated later is sent through
		// it.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// A second account lets profile("peer", ME) read ME's location as another user sees it.
		register("peer", "对方", 0);
		MainTabActivity main = signIn();

		// Buttons and expected screens are paired by index, so both arrays must keep the same
		// length and order.
		int[] buttons = { R.id.btn_recommend, R.id.btn_piazza, R.id.btn_friend, R.id.btn_chat, R.id.btn_setting };
		Class<?>[] screens = { RecommendActivity.class, Piazza.class, FriendListActivity.class,
				ConversationActivity.class, SettingsActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			assertEquals(screens[i], tab(main).getClass());
		}
		boolean sync = false;
		// Drains every started service intent until none is left, and any intent with the
		// START_SYNC action is enough to pass.
		for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null;) {
			sync |= "com.brileno.sns.app.START_SYNC".equals(started.getAction());
		}
		assertTrue(sync);

		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(39.9);
		location.setLongitude(116.4);
		location.setTime(System.currentTimeMillis());
		shadowOf(locations).simulateLocation(location);
		// The fix is first stored locally as the latitude setting, in text form.
		waitUntil(() -> "39.9".equals(com.brileno.sns.app.data.SystemSettings.getSetting("latitude")));
		// A user-info sync is started at once with a null argument, and then the peer's view of ME
		// is polled until its latitude reads 39.9.
		SyncManager.getInstance().syncUserInfo(null);
		waitUntil(() -> {
			try {
				return profile("peer", ME).getJSONObject("userInfo").optDouble("latitude") == 39.9;
			} catch (Exception e) {
				// The predicate cannot throw checked exceptions, so a failed request is rethrown
				// unchecked.
				throw new RuntimeException(e);
			}
		});

		// the upgrade check runs after 5 s and offers nothing for the installed version
		runFor(5000);
		// A real half-second sleep and a short run of the looper leave time for the check's reply
		// to be handled.
		Thread.sleep(500);
		runFor(100);
		String upgrade = app().getString(R.string.message_upgrade);
		// Every shown dialog is scanned, not just the latest one, so the upgrade message may
		// appear in none of them.
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse(texts(dialog.getWindow().getDecorView()).toString().contains(upgrade));
		}
	}

	@Test
	public void newMarkersFollowTheBroadcasts() throws Exception {
		MainTabActivity main = signIn();
		RadioButton setting = (RadioButton) main.findViewById(R.id.btn_setting);
		RadioButton chat = (RadioButton) main.findViewById(R.id.btn_chat);
		// Before any news both tabs show their plain icons.
		assertEquals(R.drawable.bg_tab_setting, topDrawable(setting));
		assertEquals(R.drawable.bg_tab_chat, topDrawable(chat));

		// News comes from three places: the new-visit flag, a peer stored locally, and a message
		// from that peer to ME. The NEWS_CHANGED broadcast then lets the tab host redraw.
		LianaiApp.getInstance().notifyNewVisitState(true);
		new UserInfo(new UserBean(new JSONObject("{\"userid\":\"peer\",\"nickname\":\"对方\"}"))).commit(true);
		ContentProvider.getInstance().insert("message", new MessageInfo(new MessageBean(new JSONObject(
				"{\"senderid\":\"peer\",\"receiverid\":\"" + ME + "\",\"content\":\"你好\",\"sendtime\":1}"))).toValues());
		app().sendBroadcast(new Intent("com.brileno.sns.app.NEWS_CHANGED"));
		runFor(100);
		assertEquals(R.drawable.bg_tab_setting_new_red, topDrawable(setting));
		assertEquals(R.drawable.bg_tab_chat_new, topDrawable(chat));
	}

	private static int topDrawable(RadioButton button) {
		// Index 1 of the compound drawables is the top one, and its creation resource id tells
		// which icon is set.
		return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
	}
}
