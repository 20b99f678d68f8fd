/*
 * Lists either the gifts the signed-in user sent or the gifts a given user received, depending on
 * whether the launch intent carries a user id. onCreate derives two flags from that id, mSent and
 * mIsSelf. They pick the title, the request action and its arguments, the adapter mode, and what
 * the preview dialog's button does. Tapping an item opens that dialog with the gift image, the
 * other party, the time and the charm value. From another user's received list, the send-gift
 * button leads to GiftCenter for that user.
 */
package com.brileno.sns.app;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.GiftRelationAdapter;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.RefreshGridView;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.bean.GiftRelationBean;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;

public class GiftList extends BaseActivity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_USER = "userid";
	private String mReceiver;
	private boolean mSent, mIsSelf;
	
	private RefreshGridView mRefreshGridView;
	private GiftRelationAdapter mGiftAdapter;
	private NotificationManager nm;

	/**
	 * Received mode; the id is later passed as the "userid" request argument.
	 */
	public static void listReceived(Context context, String receiverId) {
		Intent intent = new Intent(context, GiftList.class);
		intent.putExtra(EXTRA_USER, receiverId);
		context.startActivity(intent);
	}
	
	/**
	 * With no extra, onCreate sees an empty receiver and enters sent mode.
	 */
	public static void listSent(Context context) {
		Intent intent = new Intent(context, GiftList.class);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gift_list);
		nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		mReceiver = getIntent().getStringExtra(EXTRA_USER);
		// Worked cases: no extra sets both mSent and mIsSelf true. The current user's own open id
		// gives mSent false and mIsSelf true. Any other id makes both false.
		mSent = TextUtils.isEmpty(mReceiver);
		mIsSelf = mSent || TencentManager.getInstance().getOpenID().equals(mReceiver);
		
		if (mIsSelf) {
			// The send-gift button is hidden on both of the user's own lists. Because of that,
			// onClick's btn_send_gift case only fires on another user's received list, where
			// mReceiver is non-empty.
			findViewById(R.id.btn_send_gift).setVisibility(View.INVISIBLE);
			if (!mSent) {
				// clear the gift notification
				nm.cancel(SyncService.NOTIFICATION_NEW_GIFT);
			}
		}
		
		TextView titleView = (TextView) findViewById(R.id.title_view);
		titleView.setText(mSent ? R.string.title_gift_sent : R.string.title_gift_received);

		// The adapter receives the same mode flag, so item rendering follows the sent or received
		// choice.
		mGiftAdapter = new GiftRelationAdapter(this, mSent);
		mRefreshGridView = (RefreshGridView) findViewById(R.id.refresh_root);
		mRefreshGridView.getGridView().setOnItemClickListener(this);
		mRefreshGridView.setAdapter(mGiftAdapter);
		// Only the received list adds a request argument, naming whose gifts to fetch.
		mRefreshGridView.setRequestAction(mSent ? "gift.do?getSendGiftList"
				: "gift.do?getReceiveGiftList");
		if (!mSent) {
			Bundle args = new Bundle();
			args.putString(EXTRA_USER, mReceiver);
			mRefreshGridView.setRequestArgs(args);
		}
		mRefreshGridView.refresh();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		final GiftRelationBean gift = (GiftRelationBean) mGiftAdapter.getItem(position);
		if (gift != null) {
			previewGift(gift);
		}
	}

	private void previewGift(final GiftRelationBean gift) {
		final View view = LayoutInflater.from(this).inflate(
				R.layout.gift_info_relation_view, null);
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(false);
		
		// On the user's own list the button opens a chat with the other party, but only when
		// UserInfoSettings.validUserInfo passes; on someone else's list it opens the sender's
		// profile. This screen is finished once it opens either.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_sendmsg:
					// If mIsSelf is true but validUserInfo fails, neither branch runs. The dialog
					// is then only dismissed and this screen stays open.
					if (mIsSelf && UserInfoSettings.validUserInfo(GiftList.this)) {
						// The other party is the receiver on the sent list and the sender on the
						// received list.
						goToChatActivity(mSent ? gift.getReceiverId() : gift.getSenderId());
						finish();
					} else if (!mIsSelf) {
						UserInfoActivity.showUser(GiftList.this, new UserInfo(gift.getSenderId(), gift.getSenderName()));
						finish();
					}
					break;
				}
				// The close icon also reaches this line; it has no case of its own, so it only
				// dismisses.
				dialog.dismiss();
			}
		};

		TextView nameView = (TextView) view.findViewById(R.id.name_view);
		nameView.setText(gift.getName());
		
		final ImageView imageView = (ImageView) view
				.findViewById(R.id.gift_image);
		// The image loads asynchronously and the bitmap is passed to mBitmapCleaner before
		// display. A null download or a failed decode leaves the view empty.
		new IconLoader(gift.getImage()) {
			public void onLoaded(byte[] data) {
				if (data != null) {
					Bitmap bitmap = BitmapUtils.decodeByteArray(data, 150);
					if (bitmap != null) {
						mBitmapCleaner.loopBitmap(bitmap);
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}.load();

		TextView priceView = (TextView) view.findViewById(R.id.relation);
		// The relation line names the other party, with the gift time formatted down to the minute
		// as year-month-day hour:minute.
		if (mSent) {
			priceView.setText(getString(R.string.label_gift_relation_to, gift.getReceiverName(), 
					Utils.formatTime(gift.getDate(), "yyyy-MM-dd HH:mm")));
		} else {
			priceView.setText(getString(R.string.label_gift_relation_from, gift.getSenderName(), 
					Utils.formatTime(gift.getDate(), "yyyy-MM-dd HH:mm")));
		}

		TextView descView = (TextView) view.findViewById(R.id.desc_view);
		descView.setText(getString(R.string.label_charm, gift.getValue()));

		view.findViewById(R.id.btn_sendmsg).setOnClickListener(
				listener);
		TextView btnTextView = (TextView)view.findViewById(R.id.btn_sendmsg_text);
		// The label follows the listener's branches: chat on the user's own lists, profile on
		// anyone else's.
		if (mIsSelf) {
			btnTextView.setText(getString(R.string.btn_sendmsg));
		} else {
			btnTextView.setText(getString(R.string.btn_view_userinfo));
		}
		
		view.findViewById(R.id.close_icon).setOnClickListener(
				listener);
		dialog.show();
	}
	
	private void goToChatActivity(String uid) {
		Intent intent = new Intent(GiftList.this, ChatActivity.class);
		// Only the id is filled in, so the chat screen gets a UserInfo built without a name.
		intent.putExtra("user", new UserInfo(uid));
		startActivity(intent);
	}

	/**
	 * Both cases finish this screen before anything else. Send-gift then opens GiftCenter aimed at
	 * the user whose received list this was.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_send_gift:
			finish();
			GiftCenter.start(this, mReceiver);
			break;
		}
	}
}
