/*
 * Manages one friends page that holds both a ListView and a GridView, fed by the same
 * FriendsAdapter for one friend type. The constructor wires item clicks, context menus, grid
 * columns and a type-specific empty message shared by both views, but binds neither view.
 * notifyViewModeChanged must be called to attach the adapter to the view chosen by the
 * orientation_userlist setting.
 */
package com.brileno.sns.app;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.FriendsAdapter;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.utils.Utils;

public class FriendListHelper {

	private final Activity mActivity;
	private final View mFriendsView;
	private final FriendsAdapter mFriendsAdapter;
	private final ListView listView;
	private final GridView gridView;

	public FriendListHelper(Activity activity,
			AdapterView.OnItemClickListener onItemClickListener,
			View friendsView, int friendType) {
		this.mActivity = activity;
		this.mFriendsView = friendsView;
		this.mFriendsAdapter = new FriendsAdapter(mActivity, friendType);
		this.listView = (ListView) mFriendsView.findViewById(R.id.list_view);
		this.gridView = (GridView) mFriendsView.findViewById(R.id.grid_list);
		activity.registerForContextMenu(gridView);
		activity.registerForContextMenu(listView);

		listView.setOnItemClickListener(onItemClickListener);
		gridView.setOnItemClickListener(onItemClickListener);
		gridView.setNumColumns(Utils.getPrefGridColumns(activity));
		
		// One empty TextView serves both views; friend types other than the three listed keep the
		// layout's text.
		TextView textView = (TextView) mFriendsView.findViewById(R.id.empty_view);
		switch(friendType){
		case AppConstants.TYPE_FRIEND_I_ATTENTION:
			textView.setText(R.string.empty_friend_i_like);
			break;
		case AppConstants.TYPE_FRIEND_ATTENTION_I:
			textView.setText(R.string.empty_friend_like_i);
			break;
		case AppConstants.TYPE_FRIEND_BOTH_ATTENTION:
			textView.setText(R.string.empty_friend_like_each);
			break;
		}
		listView.setEmptyView(textView);
		gridView.setEmptyView(textView);
	}

	public FriendsAdapter getFriendsAdapter() {
		return mFriendsAdapter;
	}

	public void notifyViewModeChanged() {
		switch (SystemSettings.getIntSetting(
				"orientation_userlist", 0)) {
		// Setting 0 shows the grid and 1 the list, and the hidden view's adapter is set to null so
		// only one view uses the adapter. Any other value leaves both views as they were.
		case 0:
			gridView.setAdapter(mFriendsAdapter);
			gridView.setVisibility(View.VISIBLE);

			listView.setAdapter(null);
			listView.setVisibility(View.GONE);
			break;
		case 1:
			listView.setAdapter(mFriendsAdapter);
			listView.setVisibility(View.VISIBLE);

			gridView.setAdapter(null);
			gridView.setVisibility(View.GONE);
			break;
		}
		mFriendsAdapter.notifyDataSetChanged();
	}
}
