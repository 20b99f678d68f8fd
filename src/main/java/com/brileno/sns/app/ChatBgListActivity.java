/*
 * Lists the chat backgrounds on offer and lets the user reset the background or pick a local
 * image. The adapter is first filled from the JSON cached under "cache_chat_background". A network
 * refresh through RefreshListView runs only when that cache is empty, and each non-null refresh
 * response is written back to the cache. Tapping a row opens ChatBgPreview. bgListener repaints
 * the list when a preview finishes loading and closes this screen on any CHAT_BACKGROUND_CHANGED
 * broadcast, including the one save sends.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.brileno.sns.app.adapter.ChatBgListAdapter;
import com.brileno.sns.app.data.ChatBgInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.utils.Utils;

import org.json.JSONObject;

public class ChatBgListActivity extends ImageSelector implements AdapterView.OnItemClickListener{
	
	private ChatBgListAdapter mChatBgListAdapter;
	private RefreshListView mRefreshListView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat_background_list);
		
		// The cache is restored before the count check below, so a non-empty cache skips the
		// initial network refresh.
		mChatBgListAdapter = new ChatBgListAdapter(this);
		mChatBgListAdapter.restoreCache(UserInfoSettings.getCurrentUserInfo("cache_chat_background"));
		mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setOnItemClickListener(this);
		
		mRefreshListView.setAdapter(mChatBgListAdapter);
		mRefreshListView.getListView().setDivider(null);
		// onLoadMore does nothing, so only refresh responses are persisted.
		mRefreshListView.setEventHandler(new AbsRefreshView.EventHandler() {
			@Override
			public void onRefresh(JSONObject response) {
				if(response != null){
					UserInfoSettings.setCurrentUserInfo("cache_chat_background", response.toString());
				}
			}
			@Override
			public void onLoadMore(JSONObject response) {
			}
		});
		mRefreshListView.setRequestAction("pageElemants.do");
		if(mChatBgListAdapter.getCount() == 0){
			mRefreshListView.refresh();
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ChatBgPreview.ACTION_PREVIEW_LOADED);
		filter.addAction("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED");
		registerReceiver(bgListener, filter);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bgListener);
	}
	
	private BroadcastReceiver bgListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(ChatBgPreview.ACTION_PREVIEW_LOADED.equals(intent.getAction())){
				mChatBgListAdapter.notifyDataSetChanged();				
			} else if("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED".equals(intent.getAction())){
				finish();
			}
		}
	};
	

	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back_btn:
			finish();
			break;
		// Clearing the stored local URI stops ChatActivity.updateChatBg from preferring a local
		// image over the remote one.
		case R.id.reset_bg:
			UserInfoSettings.setCurrentUserInfo("local_chat_background", null);
			LianaiApp.getInstance().delChatBg();
			break;
		case R.id.set_local:
			select();
			break;
		default:
			break;
		}
	}
	
	/**
	 * A picked image goes to editPhoto, and when editPhoto returns false it is saved unedited.
	 * After editing, the returned URI is used, falling back to sourceUri when the edit result
	 * carries none. Results other than RESULT_OK are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
				case REQUEST_SELECT_PIC:
					sourceUri = data.getData();
					if(!editPhoto(sourceUri, false)){
						save(sourceUri);
					}
					break;
				case REQUEST_EDIT_PIC:
					save(data.getData() == null ? sourceUri : data.getData());
					break;
				default:
					break;
			}
		}

	}
	/**
	 * A successful store shows a toast and broadcasts CHAT_BACKGROUND_CHANGED, which closes this
	 * activity through bgListener and makes ChatActivity redraw. A null URI or a failed store
	 * falls through to the unknown-error toast.
	 */
	private void save(Uri data){
		if(data != null){
			if(UserInfoSettings.setCurrentUserInfo("local_chat_background", data)){
				Utils.toast(this, R.string.toast_success, Toast.LENGTH_SHORT);
				sendBroadcast(new Intent("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED"));
				return;
			}
		}
		Utils.toast(this, R.string.error_msg_unknown, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// The rows are redrawn on every resume, so they reflect Cache state that changed while
		// another screen was in front.
		mChatBgListAdapter.notifyDataSetChanged();
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		// The row's ChatBgInfo is read from the view tag, so the adapter must tag every row it
		// builds.
		ChatBgPreview.preview(this, (ChatBgInfo)view.getTag());
	}
}
