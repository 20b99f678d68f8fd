package com.brileno.sns.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.brileno.sns.app.adapter.BlackListAdapter;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.RequestAction;

import org.json.JSONObject;

/**
 * Lists the users the current user has blocked. Each row's delete button takes the user off the
 * list; a tap on the row opens that user's profile.
 */
public class BlackListActivity extends BaseListActivity {

	private static final int EVENT_REMOVED = 1;

	private BlackListAdapter mBlackListAdapter;

	private RefreshListView mRefreshListView;

	/**
	 * Made during construction on the main thread, so it is bound to the main looper and the
	 * removal reply is handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case EVENT_REMOVED:
				// LianaiApp already shows the server's message, so no toast here.
				if (LianaiApp.getInstance().checkResponse((AsyncResult) msg.obj, false)) {
					// The row is not dropped locally: after a removal succeeds, the list is loaded
					// again from the server.
					mRefreshListView.doRefresh();
				}
				break;
			}
		}
	};

	// The delete button's tag is the blocked user's id
	private View.OnClickListener removeListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userId = (String) v.getTag();
			// A button without a user id does nothing.
			if (userId != null) {
				LianaiApp.getInstance().removeBlackList(userId,
						handler.obtainMessage(EVENT_REMOVED));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.black_list);

		// Every row's delete button shares removeListener.
		mBlackListAdapter = new BlackListAdapter(this, removeListener);
		// The cached list is shown before the network answers.
		mBlackListAdapter.restoreCache(UserInfoSettings
				.getCurrentUserInfo(UserInfoSettings.CACHE_BLACKLIST));
		mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
		mRefreshListView.setAdapter(mBlackListAdapter);
		mRefreshListView.setRequestAction(RequestAction.ACTION_LIST_BLACKLIST);
		mRefreshListView.setEventHandler(new AbsRefreshView.EventHandler() {
			@Override
			public void onRefresh(JSONObject result) {
				// A failed refresh passes null and keeps the older cache.
				if (result != null) {
					UserInfoSettings.setCurrentUserInfo(
							UserInfoSettings.CACHE_BLACKLIST, result.toString());
				}
			}

			@Override
			public void onLoadMore(JSONObject result) {
			}
		});
		// First network load. Its result replaces the rows restored from the cache and, through
		// onRefresh, the cache itself.
		mRefreshListView.refresh();
	}

	/**
	 * Only back_btn is handled. Other ids fall through and are ignored.
	 */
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
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows are tagged with a UserInfo; the load-more footer is not.
		if (v.getTag() instanceof UserInfo) {
			UserInfoActivity.showUser(this, (UserInfo) v.getTag());
		}
	}
}
