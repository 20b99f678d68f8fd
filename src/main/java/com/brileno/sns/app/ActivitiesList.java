/*
 * Lists one user's activities, with the user passed as a serialized extra by viewActivities.
 * onCreate sets the title, binds an adapter to a RefreshListView, gives the list its request
 * action and the user id, and triggers the first load. A receiver registered in onCreate and
 * unregistered in onDestroy keeps the list in step with broadcasts from other screens. Deletions
 * and updates are applied to the adapter in place, while a new-activity broadcast reloads the
 * list. Tapping a row opens its comments using the ActivityInfo stored on the row view.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.ActivitiesAdapter;
import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.editor.RefreshListView;

public class ActivitiesList extends BaseListActivity {

	private static final String EXTRA_USER = "user";

	public static void viewActivities(Context context, UserInfo userInfo) {
		Intent intent = new Intent(context, ActivitiesList.class);
		intent.putExtra(EXTRA_USER, userInfo);
		context.startActivity(intent);
	}

	private ActivitiesAdapter mActivitiesAdapter;

	private RefreshListView mActivitiesListView;

	private UserInfo mUserInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activities);

		// The screen must be started with the user extra, as viewActivities does, because the
		// title and request arguments read it without a null check.
		mUserInfo = (UserInfo) getIntent().getSerializableExtra(EXTRA_USER);
		((TextView) findViewById(R.id.user_name)).setText(getString(R.string.title_user_activity, mUserInfo.getNickName()));
		mActivitiesListView = (RefreshListView) findViewById(R.id.activities_view);
		getListView().setDivider(null);
		mActivitiesAdapter = new ActivitiesAdapter(this, false);
		mActivitiesListView.setAdapter(mActivitiesAdapter);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AppConstants.ACTION_ACTIVITY_DELETED);
		intentFilter.addAction(AppConstants.ACTION_ACTIVITY_UPDATED);
		intentFilter.addAction(AppConstants.ACTION_ACTIVITY_NEW);
		// Registration here is paired with unregisterReceiver in onDestroy, so the receiver lives
		// exactly as long as the activity.
		registerReceiver(receiver, intentFilter);

		mActivitiesListView.setRequestAction("activity.do?userActivityJson");
		Bundle bundle = new Bundle();
		bundle.putString("userid", mUserInfo.getUserId());
		// The list sends the user id under the "userid" key with each request it makes, including
		// later reloads through doRefresh.
		mActivitiesListView.setRequestArgs(bundle);
		mActivitiesListView.refresh();
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(receiver);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent intent = new Intent(this, CommentsListView.class);
		// Relies on each row view's tag holding that row's ActivityInfo.
		intent.putExtra(AppConstants.EXTRA_ACTIVITY, (ActivityInfo) v.getTag());
		startActivity(intent);
	};

	protected void onActivityUpdated(ActivityInfo data) {
		mActivitiesAdapter.update(data);
	}

	protected void onActivityDeleted(ActivityInfo data) {
		mActivitiesAdapter.remove(data);
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AppConstants.ACTION_ACTIVITY_DELETED.equals(intent.getAction())) {
				onActivityDeleted((ActivityInfo) intent.getSerializableExtra(AppConstants.EXTRA_ACTIVITY));
			} else if (AppConstants.ACTION_ACTIVITY_UPDATED.equals(intent.getAction())) {
				onActivityUpdated((ActivityInfo) intent.getSerializableExtra(AppConstants.EXTRA_ACTIVITY));
			} else if (AppConstants.ACTION_ACTIVITY_NEW.equals(intent.getAction())) {
				// A new activity is not inserted from the broadcast; the whole list is fetched
				// again instead.
				mActivitiesListView.doRefresh();
			}
		}
	};
}
