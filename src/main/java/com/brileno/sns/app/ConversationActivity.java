/*
 * Lists message conversations as a child screen: the adapter context, the back key and the chat
 * launch all go through getParent(). Tapping a row opens ChatActivity for the row's UserInfo if
 * UserInfoSettings.validUserInfo allows; a long press offers deleting the conversation after
 * confirmation. An ignore button, visible only while MessageInfo reports new messages, marks all
 * as seen. That action and outside changes both arrive as the NEWS_CHANGED broadcast, whose
 * receiver refreshes the button and the list. The screen also loads an advert banner and clears
 * the new-message notification on each resume.
 */
package com.brileno.sns.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.brileno.sns.app.adapter.ConversationAdapter;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.tencent.stat.StatService;

public class ConversationActivity extends BaseListActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ConversationAdapter mConversationAdapter;
	private AdvertHelper mAdvertHelper;
	
	@Override
	public void onBackPressed() {

		// Back is handled by the parent, not by this child screen.
		this.getParent().onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conversation_list);
		mConversationAdapter = new ConversationAdapter(this.getParent());
		getListView().setAdapter(mConversationAdapter);

		// Sets the initial button state; later changes arrive through msgListListener.
		updateIgnoreView();

		getListView().setOnItemClickListener(this);

		registerForContextMenu(getListView());

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.brileno.sns.app.NEWS_CHANGED");

		registerReceiver(msgListListener, intentFilter);
		
		mAdvertHelper = new AdvertHelper(findViewById(R.id.adv_container), mBitmapCleaner);
		mAdvertHelper.load("advert.do?adverttype=1");
		
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		UserInfo userInfo = (UserInfo) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView
				.getTag();

		menu.setHeaderTitle(userInfo.getNickName());
		menu.add(0, R.string.menu_remove_message, 0,
				R.string.menu_remove_message);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.string.menu_remove_message: {

			final UserInfo userInfo = (UserInfo) ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).targetView.getTag();

			// Deletion runs only when the user confirms; the dialog id 0 is not read by the
			// listener.
			new ConfirmDialog(ConversationActivity.this, 0,
					R.string.confrim_del_messages,
					new ConfirmDialog.ConfirmListener() {

						@Override
						public void onResultSet(int id, boolean result) {
							if (result) {
								
								LianaiApp.getInstance().delConversation(
										userInfo.getUserId());
							}

						}

					}).show();

			break;
		}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Clears the new-message notification each time the list becomes visible.
		super.onResume();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
				.cancel(SyncService.NOTIFICATION_NEW_MSG);
	}

	private BroadcastReceiver msgListListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brileno.sns.app.NEWS_CHANGED".equals(action)) {

				updateIgnoreView();
				mConversationAdapter.refresh();
			}
		}

	};

	private void ignoreNewMsg() {

		new ConfirmDialog(ConversationActivity.this,
				0,
				R.string.confrim_ignore_message,
				new ConfirmDialog.ConfirmListener() {

					@Override
					public void onResultSet(int id, boolean result) {
						if (result) {
							// Broadcasts only when markAllSeen returns true; msgListListener then
							// hides the button and refreshes the list.
							if (MessageInfo.markAllSeen()) {
								sendBroadcast(new Intent(
										"com.brileno.sns.app.NEWS_CHANGED"));
							}
						}
					}

				}).show();

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ignore_msgs:
			ignoreNewMsg();
			break;
		}
	}

	private void updateIgnoreView() {
		
		// INVISIBLE rather than GONE keeps the button's space in the layout.
		if(MessageInfo.getNewMsgCount() > 0){
			findViewById(R.id.ignore_msgs).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.ignore_msgs).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view,
			int position, long id) {
		
		// Tracked before the check, so the event is counted even when validUserInfo blocks the
		// chat.
		StatService.trackCustomKVEvent(this, "message_conversation", MtaEvent.getUserInfo());
		
		if (UserInfoSettings.validUserInfo(this)) {
			Intent intent = new Intent(this, ChatActivity.class);
			intent.putExtra("user", (UserInfo) view.getTag());
			this.getParent().startActivity(intent);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(msgListListener);
		
	}

}
