/*
 * Shows a three-page swipeable feed: page 0 the daily list, page 1 a list whose request action
 * switches among four kinds (all, province, city, my comments), and page 2 the user's own
 * activities. Each page is a RefreshListView whose adapter setAction rebuilds and seeds from a
 * JSON cache in UserInfoSettings, keyed per action; each refresh writes its JSON back under that
 * key. A broadcast receiver registered in onCreate patches the lists on deletes, updates and new
 * posts, and raises "new" marks on tabs. Tab and page indices both follow the add order of
 * tabViews.
 */
package com.brileno.sns.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.brileno.sns.app.adapter.ActivitiesAdapter;
import com.brileno.sns.app.adapter.ActivityCommentsAdapter;
import com.brileno.sns.app.adapter.DefaultPagerAdapter;
import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.editor.TabContainer;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Piazza extends BaseActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener, AdapterView.OnItemClickListener, TabContainer.TabSelectListener {
	private NotificationManager nm;
	private ViewPager activitiesViews;
	private TabContainer mTabContainer;
	private RefreshListView myActivitiesView, dailyActivitiesView,
			allActivitiesView;
	/**
	 * Pages in pager order; indices 0, 1 and 2 are used directly by setNew, setCurrentItem and
	 * onPageSelected, so the add order in onCreate must stay daily, switchable, mine.
	 */
	private List<View> tabViews = new ArrayList<View>();

	private PopupWindow mPopupWindow;
	private ListView actionListView;
	private ImageView pullIcon;
	/**
	 * Titles shown in the type selector, built by updateTitle from the activity_tpyes array minus
	 * the entry for page 1's current action; popup positions index this shortened array, not the
	 * full one.
	 */
	private String[] activityTypeTitles;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call at the end of onCreate; the receiver stays active
		// until here, including while the screen is in the background.
		unregisterReceiver(receiver);
	}

	/**
	 * Refreshes only the page whose request action is the user's own list (page 2), stopping at
	 * the first match.
	 */
	protected void onActivityNew() {
		for (int i = 0; i < tabViews.size(); i++) {
			View v = tabViews.get(i);
			if ("activity.do?userActivityJson".equals(((RefreshListView) v)
					.getRequestAction())) {
				((RefreshListView) v).doRefresh();
				break;
			}
		}
	}

	/**
	 * Passes the updated activity to every page backed by an ActivitiesAdapter; when page 1 shows
	 * my comments it holds an ActivityCommentsAdapter and is skipped.
	 */
	protected void onActivityUpdated(ActivityInfo activity) {
		for (View v : tabViews) {
			if (((RefreshListView) v).getAdapter() instanceof ActivitiesAdapter) {
				((ActivitiesAdapter) (((RefreshListView) v).getAdapter()))
						.update(activity);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.piazza);
		nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		activitiesViews = (ViewPager) findViewById(R.id.activities_views);
		mTabContainer = (TabContainer) findViewById(R.id.tabs);
		mTabContainer.setTabSelectListener(this);
		pullIcon = (ImageView) findViewById(R.id.pull_btn);

		dailyActivitiesView = (RefreshListView) LayoutInflater.from(this)
				.inflate(R.layout.refresh_view, null);
		dailyActivitiesView.getListView().setDivider(null);
		dailyActivitiesView.getListView().setOnItemClickListener(this);
		setAction(dailyActivitiesView, "activity.do?getDayStar");
		dailyActivitiesView.setEmptyText(R.string.empty_daily_activiy);
		// Stores each non-null refresh result so setAction can show it on the next start, and
		// clears the "new" mark on tab 0 even when the result is null.
		dailyActivitiesView
				.setEventHandler(new com.brileno.sns.app.editor.AbsRefreshView.EventHandler() {
					@Override
					public void onRefresh(JSONObject json) {
						if (json != null) {
							UserInfoSettings.setCurrentUserInfo(
									"cache_daily_activities",
									json.toString());
						}
						mTabContainer.setNew(0, false);
					}

					@Override
					public void onLoadMore(JSONObject json) {
					}
				});
		tabViews.add(dailyActivitiesView);

		allActivitiesView = (RefreshListView) LayoutInflater.from(this)
				.inflate(R.layout.refresh_view, null);
		allActivitiesView.getListView().setDivider(null);
		allActivitiesView.getListView().setOnItemClickListener(this);
		setAction(allActivitiesView, "activity.do?type=1");
		// Must follow setAction, since updateMidTab reads the action just set to choose the tab 1
		// title and empty text.
		updateMidTab();
		allActivitiesView
				.setEventHandler(new com.brileno.sns.app.editor.AbsRefreshView.EventHandler() {
					@Override
					public void onRefresh(JSONObject json) {
						// The cache key follows the action page 1 holds when the refresh
						// completes, so each of the four kinds keeps its own cache.
						if (json != null) {
							if ("activity.do?type=1"
									.equals(allActivitiesView.getRequestAction())) {
								UserInfoSettings.setCurrentUserInfo(
										"cache_all_activities",
										json.toString());
							} else if ("activity.do?type=11"
									.equals(allActivitiesView.getRequestAction())) {
								UserInfoSettings.setCurrentUserInfo(
										"cache_city_activities",
										json.toString());
							} else if ("activity.do?type=10"
									.equals(allActivitiesView.getRequestAction())) {
								UserInfoSettings.setCurrentUserInfo(
										"cache_province_activities",
										json.toString());
							} else if ("activity.do?getMyCommentIList"
									.equals(allActivitiesView.getRequestAction())) {
								UserInfoSettings.setCurrentUserInfo(
										"cache_my_comments",
										json.toString());
							}
						}
						mTabContainer.setNew(1, false);
						// Viewing my comments cancels the new-comment notification posted under
						// SyncService.NOTIFICATION_NEW_COMMENT.
						if ("activity.do?getMyCommentIList"
								.equals(allActivitiesView.getRequestAction())) {
							// cancel notification
							nm.cancel(SyncService.NOTIFICATION_NEW_COMMENT);
						}
					}

					@Override
					public void onLoadMore(JSONObject json) {
					}
				});
		tabViews.add(allActivitiesView);

		myActivitiesView = (RefreshListView) LayoutInflater.from(this)
				.inflate(R.layout.refresh_view, null);
		myActivitiesView.getListView().setDivider(null);
		myActivitiesView.getListView().setOnItemClickListener(this);
		setAction(myActivitiesView, "activity.do?userActivityJson");
		myActivitiesView.setEmptyText(R.string.empty_mine_activity);
		myActivitiesView
				.setEventHandler(new com.brileno.sns.app.editor.AbsRefreshView.EventHandler() {
					@Override
					public void onRefresh(JSONObject json) {
						if (json != null) {
							UserInfoSettings.setCurrentUserInfo(
									"cache_my_activities",
									json.toString());
						}
						mTabContainer.setNew(2, false);
					}

					@Override
					public void onLoadMore(JSONObject json) {
					}
				});
		tabViews.add(myActivitiesView);

		activitiesViews.setAdapter(new DefaultPagerAdapter(tabViews));
		activitiesViews.setOnPageChangeListener(this);
		// force is true only here: with no pending action from the parent, page 1 is loaded with
		// the all-activities action, or reset to it and shown if it already holds cached rows.
		startRefresh(true);
		findViewById(R.id.title_btn).setOnClickListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brileno.sns.app.ACTIVITY_DELETED");
		filter.addAction("com.brileno.sns.app.ACTIVITY_UPDATED");
		filter.addAction("com.brileno.sns.app.ACTIVITY_NEW");
		filter.addAction("com.brileno.sns.app.NITFY_ACTIVITY_MINE");
		filter.addAction("com.brileno.sns.app.NITFY_ACTIVITY_DAILY");
		filter.addAction("com.brileno.sns.app.NITFY_ACTIVITY_ALL");
		filter.addAction("com.brileno.sns.app.NITFY_ACTIVITY_PROVINCE");
		filter.addAction("com.brileno.sns.app.NITFY_ACTIVITY_CITY");
		filter.addAction("com.brileno.sns.app.NITFY_NEW_COMMENT");
		registerReceiver(receiver, filter);
	}

	/**
	 * Replaces the view's adapter with a new one, so rows from the previous action are dropped and
	 * only the cached JSON for the new action shows. The comments action gets an
	 * ActivityCommentsAdapter; the daily action an ActivitiesAdapter with its flag true; every
	 * other action one with the flag false, and an action with no cache branch gets an empty
	 * adapter. Adapters use getParent() as context.
	 */
	public void setAction(RefreshListView view, String action) {
		view.setRequestAction(action);

		if (!"activity.do?getMyCommentIList".equals(action)) {
			if ("activity.do?getDayStar".equals(action)) {
				ActivitiesAdapter adapter = new ActivitiesAdapter(getParent(),
						true);
				adapter.restoreCache(UserInfoSettings
						.getCurrentUserInfo("cache_daily_activities"));
				view.setAdapter(adapter);
			} else {
				ActivitiesAdapter adapter = new ActivitiesAdapter(getParent(),
						false);
				if ("activity.do?type=1".equals(action)) {
					adapter.restoreCache(UserInfoSettings
							.getCurrentUserInfo("cache_all_activities"));
				} else if ("activity.do?type=11".equals(action)) {
					adapter.restoreCache(UserInfoSettings
							.getCurrentUserInfo("cache_city_activities"));
				} else if ("activity.do?type=10".equals(action)) {

					adapter.restoreCache(UserInfoSettings
							.getCurrentUserInfo("cache_province_activities"));
				} else if ("activity.do?userActivityJson".equals(action)) {
					adapter.restoreCache(UserInfoSettings
							.getCurrentUserInfo("cache_my_activities"));
				}
				view.setAdapter(adapter);
			}
		} else {
			ActivityCommentsAdapter adapter = new ActivityCommentsAdapter(
					getParent());
			adapter.restoreCache(UserInfoSettings
					.getCurrentUserInfo("cache_my_comments"));
			view.setAdapter(adapter);
		}

	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Deleted and updated intents are expected to carry an ActivityInfo under the
			// "activity" extra.
			if ("com.brileno.sns.app.ACTIVITY_DELETED".equals(intent.getAction())) {
				onActivityDeleted((ActivityInfo) intent
						.getSerializableExtra("activity"));
			} else if ("com.brileno.sns.app.ACTIVITY_UPDATED"
					.equals(intent.getAction())) {
				onActivityUpdated((ActivityInfo) intent
						.getSerializableExtra("activity"));
			} else if ("com.brileno.sns.app.ACTIVITY_NEW".equals(intent.getAction())) {
				onActivityNew();
			} else if ("com.brileno.sns.app.NITFY_ACTIVITY_MINE".equals(intent
					.getAction())) {
				mTabContainer.setNew(2, true);
			} else if ("com.brileno.sns.app.NITFY_ACTIVITY_DAILY".equals(intent
					.getAction())) {
				mTabContainer.setNew(0, true);
			} else if ("com.brileno.sns.app.NITFY_ACTIVITY_ALL".equals(intent
					.getAction())) {
				// Page 1 notices mark tab 1 only when page 1 currently shows the matching kind;
				// for example a city notice while page 1 shows province activities is dropped.
				if (Utils.isEqual(
						"activity.do?type=1",
						allActivitiesView.getRequestAction())) {
					mTabContainer.setNew(1, true);
				}
			} else if ("com.brileno.sns.app.NITFY_ACTIVITY_PROVINCE".equals(intent
					.getAction())) {
				if (Utils.isEqual(
						"activity.do?type=10",
						allActivitiesView.getRequestAction())) {
					mTabContainer.setNew(1, true);
				}
			} else if ("com.brileno.sns.app.NITFY_ACTIVITY_CITY".equals(intent
					.getAction())) {
				if (Utils.isEqual(
						"activity.do?type=11",
						allActivitiesView.getRequestAction())) {
					mTabContainer.setNew(1, true);
				}
			} else if ("com.brileno.sns.app.NITFY_NEW_COMMENT".equals(intent.getAction())) {
				if (Utils.isEqual(
						"activity.do?getMyCommentIList",
						allActivitiesView.getRequestAction())) {
					mTabContainer.setNew(1, true);
				}
			}
		}
	};

	/**
	 * Mirror of onActivityUpdated: removes the activity from every page backed by an
	 * ActivitiesAdapter.
	 */
	protected void onActivityDeleted(ActivityInfo activity) {
		for (View v : tabViews) {
			if (((RefreshListView) v).getAdapter() instanceof ActivitiesAdapter) {
				((ActivitiesAdapter) (((RefreshListView) v).getAdapter()))
						.remove(activity);
			}
		}
	}

	public void onBackPressed() {
		// Back is forwarded to the parent activity instead of being handled here.
		getParent().onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// The title button opens the type selector; the add button starts the compose screen
		// through the parent activity.
		switch (v.getId()) {
		case R.id.add_btn: {
			Intent intent = new Intent(this, ComposeActiviity.class);
			getParent().startActivity(intent);
			break;
		}
		case R.id.title_btn: {
			showActivitySelector(v);
		}
		default:
			break;
		}
	}

	protected void onResume() {
		super.onResume();
		startRefresh(false);
	}

	/**
	 * Asks the parent MainTabActivity for a pending action and jumps to that page; with none,
	 * onResume (force false) does nothing, while onCreate (force true) falls back to page 1 with
	 * the all-activities action.
	 */
	private void startRefresh(boolean force) {
		String action = ((MainTabActivity) getParent())
				.loadUpdateAction();

		if (action != null) {
			doRefresh(action);
		} else if (force) {
			// An empty page 1 triggers a network refresh through doRefresh; a non-empty one only
			// rebuilds its adapter from cache without refreshing.
			if (allActivitiesView.getAdapter().getCount() == 0) {
				doRefresh("activity.do?type=1");
			} else {
				setAction(allActivitiesView, "activity.do?type=1");
				updateMidTab();
				activitiesViews.setCurrentItem(1);
			}
		}
	}

	/**
	 * Maps an action to its page, refreshes that page and shows it; an action matching no branch
	 * does nothing.
	 */
	private void doRefresh(String requestAction) {
		if ("activity.do?getDayStar".equals(requestAction)) {
			dailyActivitiesView.refresh();
			activitiesViews.setCurrentItem(0);
		} else if ("activity.do?userActivityJson".equals(requestAction)) {
			myActivitiesView.refresh();
			activitiesViews.setCurrentItem(2);
		} else if ("activity.do?type=1".equals(requestAction)
				|| "activity.do?type=10".equals(requestAction)
				|| "activity.do?type=11".equals(requestAction)
				|| "activity.do?getMyCommentIList".equals(requestAction)) {
			// While page 1 is loading, its action is left as is and no new refresh starts, but the
			// pager still moves to page 1.
			if (!allActivitiesView.isProcessing()) {
				setAction(allActivitiesView, requestAction);
				updateMidTab();
				allActivitiesView.refresh();
			}
			activitiesViews.setCurrentItem(1);
		}
	}

	private void showActivitySelector(View v) {
		// Ignored while page 1 is loading, so its action cannot change mid-request.
		if (!allActivitiesView.isProcessing()) {

			// The popup and its click handling are built once and reused; only the title list is
			// rebuilt on each opening.
			if (mPopupWindow == null) {
				View contentView = LayoutInflater.from(this).inflate(
						R.layout.activity_type, null);
				actionListView = (ListView) contentView
						.findViewById(R.id.type_list);
				mPopupWindow = new PopupWindow(contentView,
						LinearLayout.LayoutParams.FILL_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, true);
				// An empty background drawable is set so outside touches can dismiss the popup.
				mPopupWindow.setBackgroundDrawable(new BitmapDrawable(
						getResources()));
				mPopupWindow.setTouchable(true);
				mPopupWindow.setOutsideTouchable(true);
				mPopupWindow
						.setOnDismissListener(new PopupWindow.OnDismissListener() {

							@Override
							public void onDismiss() {
								pullIcon.setImageResource(R.drawable.guangchang_xiala);
							}
						});
				actionListView
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								activitiesViews.setCurrentItem(1);
								mPopupWindow.dismiss();
								// position indexes the shortened activityTypeTitles, so the title
								// is mapped back to its full-array index: with page 1 on province
								// (index 1) the list holds entries 0, 2 and 3, and tapping
								// position 1 yields index 2, the city action.
								switch (getTitleIndex(activityTypeTitles[position])) {
								case 0:
									setAction(allActivitiesView,
											"activity.do?type=1");
									break;
								case 1:
									setAction(allActivitiesView,
											"activity.do?type=10");
									break;
								case 2:
									setAction(allActivitiesView,
											"activity.do?type=11");
									break;
								case 3:
									setAction(allActivitiesView,
											"activity.do?getMyCommentIList");
									break;
								default:
									break;
								}
								// The tab title and empty text are updated for the new action
								// before the refresh starts.
								updateMidTab();
								allActivitiesView.refresh();
							}
						});
			}
			// Rebuilds the titles so the kind page 1 already shows is not offered again.
			updateTitle();
			actionListView.setAdapter(new ArrayAdapter<String>(this,
					R.layout.activity_type_item, R.id.type_text,
					activityTypeTitles));
			mPopupWindow.showAsDropDown(v);
			mPopupWindow.update();
			// The dismiss listener switches this icon back when the popup closes.
			pullIcon.setImageResource(R.drawable.guangchang_shouhui);
		}

	}

	/**
	 * The tab 1 title is taken from activity_tpyes at getActionIndex, so that array's order must
	 * match the mapping 0 all, 1 province, 2 city, 3 my comments.
	 */
	private void updateMidTab() {
		String[] types = getResources().getStringArray(R.array.activity_tpyes);
		int index = getActionIndex();
		mTabContainer.setTitle(1, types[index]);
		switch (index) {
		case 0:
		case 1:
		case 2:
			allActivitiesView.setEmptyText(R.string.refresh_pull);
			break;
		case 3:
			allActivitiesView.setEmptyText(R.string.empty_my_replies);
			break;
		default:
			break;
		}
	}

	/**
	 * Any other action, including null, maps to 0.
	 */
	private int getActionIndex() {
		int index = 0;
		String action = allActivitiesView.getRequestAction();
		if ("activity.do?type=1".equals(action)) {
			index = 0;
		} else if ("activity.do?type=10".equals(action)) {
			index = 1;
		} else if ("activity.do?type=11".equals(action)) {
			index = 2;
		} else if ("activity.do?getMyCommentIList".equals(action)) {
			index = 3;
		}
		return index;
	}

	/**
	 * A title not found in the array maps to 0, the all-activities kind.
	 */
	private int getTitleIndex(String title) {
		int index = 0;
		String[] types = getResources().getStringArray(R.array.activity_tpyes);
		for (int i = 0; i < types.length; i++) {
			if (title.equals(types[i])) {
				index = i;
				break;
			}
		}
		return index;
	}

	// Builds the selector titles: all activity types except the current one.
	private void updateTitle() {
		String[] types = getResources().getStringArray(R.array.activity_tpyes);
		int index = getActionIndex();
		for (int i = 0; i < types.length; i++) {
			if (index == i) {
				// Shifts later entries left over the current one; for [a,b,c,d] with index 2 this
				// gives [a,b,d,d], and the copy below keeps [a,b,d].
				for (int j = i; j < types.length - 1; j++) {
					types[j] = types[j + 1];
				}
				break;
			}
		}
		activityTypeTitles = new String[types.length - 1];
		System.arraycopy(types, 0, activityTypeTitles, 0,
				activityTypeTitles.length);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Keeps the tab strip in step with swipes; taps on tabs go the other way through
		// onTabSelected.
		mTabContainer.setSelection(position);
		RefreshListView v = (RefreshListView) tabViews.get(position);
		// A page loads lazily on first view, only when nothing has been fetched (page number 0)
		// and its adapter is empty.
		if (v.getPageNumber() == 0
				&& v.getAdapter().getCount() == 0) {
			v.refresh();
		}
		// Reports a statistics event named after the page, and for page 1 after its current kind.
		switch (position) {
		case 0:
			StatService.trackCustomKVEvent(this, "piazza_daily_activity",
					MtaEvent.getUserInfo());
			break;
		case 1: {
			String action = allActivitiesView.getRequestAction();
			if ("activity.do?type=1".equals(action)) {
				StatService.trackCustomKVEvent(this, "piazza_all_activity",
						MtaEvent.getUserInfo());
			} else if ("activity.do?type=10".equals(action)) {
				StatService.trackCustomKVEvent(this, "piazza_province_activity",
						MtaEvent.getUserInfo());
			} else if ("activity.do?type=11".equals(action)) {
				StatService.trackCustomKVEvent(this, "piazza_city_activity",
						MtaEvent.getUserInfo());
			} else if ("activity.do?getMyCommentIList".equals(action)) {
				StatService.trackCustomKVEvent(this, "piazza_my_comments",
						MtaEvent.getUserInfo());
			}
			break;
		}
		case 2:
			StatService.trackCustomKVEvent(this, "piazza_my_activity",
					MtaEvent.getUserInfo());
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row tags are either an ActivityInfo, passed whole, or an activity id string; the
		// comments screen receives exactly one of the two extras.
		Intent intent = new Intent(this, CommentsListView.class);
		if (view.getTag() instanceof ActivityInfo) {
			intent.putExtra("activity",
					(ActivityInfo) view.getTag());
		} else {
			intent.putExtra("activity_id", (String) view.getTag());
		}
		getParent().startActivity(intent);
	}

	@Override
	public void onTabSelected(int position) {
		// When the page changes, ViewPager calls onPageSelected, which updates the tab selection
		// and may start a lazy load.
		activitiesViews.setCurrentItem(position);
	}
}
