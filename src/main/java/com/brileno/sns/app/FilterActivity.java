/*
 * Search result screen: a RefreshListView loads pages from "search.do" with arguments built by
 * SearchBean. Before that request returns, the adapter shows the last result cached under
 * "cache_search_friends", and each non-null refresh result replaces that cache. The filter button
 * opens SearchFormActivity for a result; on RESULT_OK the arguments are rebuilt and the list is
 * refreshed. Item clicks open the user's profile, and refresh, load-more and item clicks are
 * reported to StatService.
 */
package com.brileno.sns.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.brileno.sns.app.adapter.UserInfoAdapter;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.http.bean.SearchBean;
import com.tencent.stat.StatService;

import org.json.JSONObject;

public class FilterActivity extends BaseListActivity implements
		android.widget.AdapterView.OnItemClickListener {

	private RefreshListView mRefreshListView;
	private UserInfoAdapter mUserInfoAdapter;
	private AdvertHelper mAdvertHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter);

		mUserInfoAdapter = new UserInfoAdapter(this);
		mUserInfoAdapter.restoreCache(UserInfoSettings
				.getCurrentUserInfo("cache_search_friends"));
		getListView().setOnItemClickListener(this);

		mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
		mRefreshListView.setAdapter(mUserInfoAdapter);
		mRefreshListView.setRequestAction("search.do");
		mRefreshListView.setRequestArgs(SearchBean
				.createSearchRequest(FilterActivity.this));
		mRefreshListView.setEventHandler(new AbsRefreshView.EventHandler() {

			@Override
			public void onRefresh(JSONObject result) {
				StatService.trackCustomKVEvent(FilterActivity.this,
						"search_refresh", MtaEvent.getUserInfo());
				// A null result leaves the previous cache in place.
				if (result != null) {
					UserInfoSettings.setCurrentUserInfo(
							"cache_search_friends", result);
				}
			}

			@Override
			public void onLoadMore(JSONObject result) {
				StatService.trackCustomKVEvent(FilterActivity.this,
						"search_more", MtaEvent.getUserInfo());
			}
		});
		mRefreshListView.refresh();

		mAdvertHelper = new AdvertHelper(findViewById(R.id.adv_container),
				mBitmapCleaner);
		// Loads the advert request into adv_container, handing over the inherited mBitmapCleaner.
		mAdvertHelper.load("advert.do?adverttype=2");
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.filter:
			// R.id.filter doubles as the request code, which onActivityResult matches.
			startActivityForResult(new Intent(FilterActivity.this,
					SearchFormActivity.class), R.id.filter);
			break;
		case R.id.back_btn:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case R.id.filter:
				// The arguments are rebuilt rather than reused, so the refresh sends what
				// createSearchRequest returns now; other result codes change nothing.
				mRefreshListView.setRequestArgs(SearchBean
						.createSearchRequest(FilterActivity.this));
				mRefreshListView.refresh();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Reads the UserInfo from the clicked row's tag rather than from the adapter by position.
		UserInfo userInfo = (UserInfo) view.getTag();
		UserInfoActivity.showUser(this, userInfo);
		StatService.trackCustomKVEvent(this,
				"search_info", MtaEvent.getUserInfo());
	}
}
