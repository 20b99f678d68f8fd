/*
 * Friends screen hosted inside MainTabActivity, with three pages, one per friend type
 * (I_ATTENTION, ATTENTION_I, BOTH_ATTENTION). A FriendListHelper manages each page's view; the
 * ViewPager and TabContainer select each other, and the selected type is stored in the parent's
 * mFriendsType. A FRIENDS_CHANGED broadcast, sent here when leaving a page marks its new friends
 * seen, refreshes all three adapters and the tab titles. The switch button toggles grid and list
 * mode for every page through the shared orientation_userlist setting.
 */
package com.brileno.sns.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.brileno.sns.app.adapter.DefaultPagerAdapter;
import com.brileno.sns.app.adapter.FriendsAdapter;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.editor.TabContainer;
import com.brileno.sns.app.mgr.SyncManager;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class FriendListActivity extends BaseActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, TabContainer.TabSelectListener,
		ViewPager.OnPageChangeListener {
	private TabContainer mTabContainer;
	private ViewPager friendsViews;
	private ImageView switcher;
	private ProgressDialog dialog;
	private NotificationManager nm;
	private List<View> tabViews = new ArrayList<View>();
	private FriendListHelper mAllLikeListHelper, mILikeListHelper,
			mLikeIListHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friend_list);

		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		switcher = (ImageView) findViewById(R.id.switch_view);
		mTabContainer = (TabContainer) findViewById(R.id.tabs);
		mTabContainer.setTabSelectListener(this);
		friendsViews = (ViewPager) findViewById(R.id.friends_view);
		View mILikeList = LayoutInflater.from(this).inflate(
				R.layout.friend_list_view, null);
		// Helpers are created in page order 0, 1, 2, and getFriendsAdapter and the tab indexes
		// rely on that order.
		mILikeListHelper = new FriendListHelper(this, this, mILikeList,
				AppConstants.TYPE_FRIEND_I_ATTENTION);
		mILikeListHelper.notifyViewModeChanged();
		tabViews.add(mILikeList);

		View mLikeIList = LayoutInflater.from(this).inflate(
				R.layout.friend_list_view, null);
		mLikeIListHelper = new FriendListHelper(this, this, mLikeIList,
				AppConstants.TYPE_FRIEND_ATTENTION_I);
		mLikeIListHelper.notifyViewModeChanged();
		tabViews.add(mLikeIList);

		View mAllLikeList = LayoutInflater.from(this).inflate(
				R.layout.friend_list_view, null);
		mAllLikeListHelper = new FriendListHelper(this, this, mAllLikeList,
				AppConstants.TYPE_FRIEND_BOTH_ATTENTION);
		mAllLikeListHelper.notifyViewModeChanged();
		tabViews.add(mAllLikeList);

		friendsViews.setAdapter(new DefaultPagerAdapter(tabViews));
		friendsViews.setOnPageChangeListener(this);
		friendsViews.setCurrentItem(0);
		mTabContainer.setSelection(0);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brileno.sns.app.FRIENDS_CHANGED");
		// Registered here and unregistered in onDestroy; the two must stay paired, since
		// unregistering a receiver that was never registered throws.
		registerReceiver(friendsListListener, filter);

		updateTabs();
		updateSwitcher();
	}

	@Override
	public void onBackPressed() {
		// Back presses are handled by the hosting tab activity.
		getParent().onBackPressed();
	}

	private void updateTabs() {
		int iAttNewCount = UserInfo.getNewFriendsCount(0);
		mTabContainer.setNewCount(0, iAttNewCount);
		int attINewCount = UserInfo.getNewFriendsCount(1);
		mTabContainer.setNewCount(1, attINewCount);
		int bothAttNewCount = UserInfo
				.getNewFriendsCount(2);
		mTabContainer.setNewCount(2, bothAttNewCount);

		int iAttCount = UserInfo.getFriendsCount(0);
		int attICount = UserInfo.getFriendsCount(1);
		int bothAttCount = UserInfo.getFriendsCount(2);
		String title;

		// A tab shows its total in parentheses only when it has no new friends; otherwise the
		// title stays plain and the new count goes to setNewCount. For example, 3 friends and 0
		// new give "title(3)", while 2 new give the bare title.
		title = getString(R.string.tab_i_like)
				+ (iAttNewCount == 0 ? "(" + iAttCount + ")" : "");
		mTabContainer.setTitle(0, title);
		title = getString(R.string.tab_like_i)
				+ (attINewCount == 0 ? "(" + attICount + ")" : "");
		mTabContainer.setTitle(1, title);
		title = getString(R.string.tab_both_like)
				+ (bothAttNewCount == 0 ? "(" + bothAttCount + ")" : "");
		mTabContainer.setTitle(2, title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Moves the pager to the parent's mFriendsType whenever the shown page's type differs from
		// it.
		if (getFriendsAdapter(friendsViews.getCurrentItem()).getFriendType() != getCurrentType()) {
			friendsViews.setCurrentItem(getIndexByType(getCurrentType()));
		}
	}

	private int getCurrentType() {
		return ((MainTabActivity) getParent()).mFriendsType;
	}

	private int getIndexByType(int type) {
		// Maps types 0, 1 and 2 to the same page index and any other value to page 0.
		int i = 0;
		switch (type) {
		case 0:
			i = 0;
			break;
		case 1:
			i = 1;
			break;
		case 2:
			i = 2;
			break;
		}
		return i;
	}

	private void setCurrentType(int type) {
		((MainTabActivity) getParent()).mFriendsType = type;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The remove item is left out on the ATTENTION_I page. Its item id is the string resource
		// id, which onContextItemSelected switches on.
		if (getFriendsAdapter(friendsViews.getCurrentItem()).getFriendType() != AppConstants.TYPE_FRIEND_ATTENTION_I) {
			UserInfo userInfo = (UserInfo) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView
					.getTag();
			menu.setHeaderTitle(userInfo.getNickName());
			menu.add(0, R.string.menu_remove_friend, 0,
					R.string.menu_remove_friend);
		}
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.menu_remove_friend:
			final UserInfo userInfo = (UserInfo) ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).targetView.getTag();
			// Unfollowing happens only after the dialog reports confirm, using the user id from
			// the long-pressed row's tag.
			new ConfirmDialog(this, 0,
					R.string.confrim_disattention, new ConfirmDialog.ConfirmListener() {
						@Override
						public void onResultSet(int id, boolean confirm) {
							if (confirm) {
								LianaiApp.getInstance().disattention(
										userInfo.getUserId(), null);
							}
						}
					}).show();
			break;
		}
		// The superclass result is returned even for the handled item.
		return super.onContextItemSelected(item);
	}

	private void updateSwitcher() {
		// In mode 0 FriendListHelper shows the grid, so the icon offered is the list one, and in
		// mode 1 the reverse.
		switch (SystemSettings.getIntSetting(
				"orientation_userlist", 0)) {
		case 0:
			switcher.setImageResource(R.drawable.switch_list_view);
			break;
		case 1:
			switcher.setImageResource(R.drawable.switch_grid_view);
			break;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.refresh_btn:
			refresh();
			break;
		case R.id.switch_view: {
			// Flips orientation_userlist between 0 and 1; the pages are rebound and the icon
			// updated only if putSetting reports a change.
			boolean changed = false;
			switch (SystemSettings.getIntSetting(
					"orientation_userlist", 0)) {
			case 0:
				changed = SystemSettings
						.putSetting("orientation_userlist", 1);
				break;
			case 1:
				changed = SystemSettings
						.putSetting("orientation_userlist", 0);
				break;
			}
			if (changed) {
				mILikeListHelper.notifyViewModeChanged();
				mLikeIListHelper.notifyViewModeChanged();
				mAllLikeListHelper.notifyViewModeChanged();
				updateSwitcher();
			}
			break;
		}
		}
	}

	private void markAllAsSeen(int type) {
		if (UserInfo.markAllSeen(type)) {
			sendBroadcast(new Intent("com.brileno.sns.app.FRIENDS_CHANGED"));
		}
	}

	private FriendsAdapter getFriendsAdapter(int index) {
		FriendsAdapter friendsAdapter;
		switch (index) {
		case 0:
			friendsAdapter = mILikeListHelper.getFriendsAdapter();
			break;
		case 1:
			friendsAdapter = mLikeIListHelper.getFriendsAdapter();
			break;
		case 2:
			friendsAdapter = mAllLikeListHelper.getFriendsAdapter();
			break;
		default:
			friendsAdapter = mILikeListHelper.getFriendsAdapter();
			break;
		}
		return friendsAdapter;
	}

	private void refresh() {
		// One dialog is reused while a sync runs; it is set to null when the sync message arrives,
		// so the next refresh makes a new one.
		if (dialog == null) {
			dialog = new ProgressDialog(this);
		}
		dialog.show();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					dialog = null;
				}
			}
		};
		// The message targets this handler with what = 1, so its delivery dismisses the dialog.
		// Only the current friend type is synced.
		SyncManager.getInstance().syncFriends(getCurrentType(),
				handler.obtainMessage(1));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(friendsListListener);
	}

	private BroadcastReceiver friendsListListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Refreshes every page and the tab titles, whichever type changed.
			if ("com.brileno.sns.app.FRIENDS_CHANGED".equals(intent.getAction())) {
				mILikeListHelper.getFriendsAdapter().refresh();
				mLikeIListHelper.getFriendsAdapter().refresh();
				mAllLikeListHelper.getFriendsAdapter().refresh();
				updateTabs();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		UserInfo userInfo = (UserInfo) view.getTag();
		// The profile is opened with the parent activity as context.
		UserInfoActivity.showUser(getParent(), userInfo);
	}

	@Override
	public void onTabSelected(int index) {
		friendsViews.setCurrentItem(index);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		StatService.trackCustomKVEvent(this,
				"friend_switch", MtaEvent.getUserInfo());
		// Order matters: markAllAsSeen reads the previous type from the parent before
		// setCurrentType overwrites it. Leaving a page marks its friends seen, and when that
		// changes anything the FRIENDS_CHANGED broadcast refreshes the tab counts.
		int type = getFriendsAdapter(position).getFriendType();
		switch (type) {
		// Viewing the ATTENTION_I or BOTH_ATTENTION page cancels its new-friend notification; the
		// I_ATTENTION page cancels nothing.
		case AppConstants.TYPE_FRIEND_ATTENTION_I:
			nm.cancel(SyncService.NOTIFICATION_NEW_FRIEND_ATTI);
			break;
		case AppConstants.TYPE_FRIEND_BOTH_ATTENTION:
			nm.cancel(SyncService.NOTIFICATION_NEW_FRIEND_BOTHATT);
			break;
		}
		int current = getCurrentType();
		if (type != current) {
			markAllAsSeen(current);
		}
		mTabContainer.setSelection(position);
		setCurrentType(type);
	}
}
