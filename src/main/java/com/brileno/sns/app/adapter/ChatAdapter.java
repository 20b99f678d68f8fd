/*
 * Shows the conversation with one user as chat bubbles, read through a cursor from the local
 * message_view table. refresh reloads the cursor, ordered by send time. bindView decides for each
 * message whether it is incoming or outgoing and shows one of two containers in the same row
 * layout. Avatars for both sides go through a shared AdapterIconViewHandler that redraws the list
 * after downloads, and the remote user's data comes from the same cursor row as the message.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.ExpressionUtil;
import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.R;
import com.brileno.sns.app.UserInfoActivity;
import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

public class ChatAdapter extends CursorAdapter {
	/**
	 * The other user's id, used as the selection argument when querying messages.
	 */
	private final String mUserId;
	private final AdapterIconViewHandler mAdapterIconViewHandler;

	public ChatAdapter(Context context, String userId) {
		// Starts with no cursor and no auto-requery. The data is loaded by refresh at the end of
		// the constructor, after the icon handler has been assigned.
		super(context, null, false);
		this.mUserId = userId;
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

			@Override
			public Bitmap decodeByteArray(final byte[] data) {
				return BitmapUtils.decodeByteArray(data, 
						150, -1);
			}

			@Override
			public Bitmap decodeDefault() {
				// mContext here is CursorAdapter's field, which the super call above sets from the
				// context argument.
				return BitmapUtils.decodeResource(mContext, R.drawable.morentouxiang, 
						150, -1);
			}
		};
		//Refresh the content of the chat
		refresh();
	}

	/**
	 * changeCursor swaps in the new query result and closes the previous cursor. Ordering by
	 * msg_time and then _id puts messages with the same time in _id order.
	 */
	public void refresh() {
		//Load the content of the chat
		changeCursor(ContentProvider.getInstance().
				query("message_view", null, 
						MessageInfo.toUserSelection(), MessageInfo.toUserSelectionArgs(mUserId), 
						"msg_time,_id"));
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		final MessageInfo message = new MessageInfo(cursor);
		// The information of remote user
		final UserInfo user = new UserInfo(cursor);

		//Container for incoming messages
		final LinearLayout inContainer = 
				(LinearLayout)view.findViewById(R.id.in_container);
		//Container for outgoing messages
		final LinearLayout outContainer = 
				(LinearLayout)view.findViewById(R.id.out_container);
		final ImageView remoteIcon = 
				(ImageView) inContainer.findViewById(R.id.remote_icon);
		// A new listener is made on each bind, so it captures this row's user. A recycled view
		// therefore opens the profile of the message it now shows.
		remoteIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				StatService.trackCustomKVEvent(context, "message_userinfo", MtaEvent.getUserInfo());
				UserInfoActivity.showUser(context, user);
			}
		});
		final TextView inTimeView = 
				(TextView) inContainer.findViewById(R.id.send_time_in);
		final TextView inContent =
				(TextView) inContainer.findViewById(R.id.message_content_in);
		final ImageView selfIcon = 
				(ImageView) outContainer.findViewById(R.id.self_icon);
		final TextView outTimeView =
				(TextView) outContainer.findViewById(R.id.send_time_out);
		final TextView outContent =
				(TextView) outContainer.findViewById(R.id.message_content_out);

		// to support facial expressions
		Spanned content = ExpressionUtil.getExpressionString(this.mContext, 
				Html.fromHtml(message.getContent() + " "));

		// A message whose receiver equals its owner is drawn as incoming, with the remote user's
		// avatar. Any other message is drawn as outgoing, with the current user's figureurl
		// avatar. Both containers exist in every row, so each bind hides one of them.
		if (Utils.isEqual(message.getReceiver(), message.getOwner())) {
			inContainer.setVisibility(View.VISIBLE);
			outContainer.setVisibility(View.GONE);
			mAdapterIconViewHandler.setImageIcon(remoteIcon, user.getAvatarUrl());
			inTimeView.setText(Utils.getChatTime(message.getSendTime()));
			inContent.setText(content);
			// The bubble background depends on BillingUtils.isEndued, called with the user's
			// service flag and 128.
			if (BillingUtils.isEndued(user.getServiceFlag(), 128)) {
				inContent.setBackgroundResource(R.drawable.duihua_di_vip1);
			} else {
				inContent.setBackgroundResource(R.drawable.bg_chat_item_inbox);
			}
		} else {
			inContainer.setVisibility(View.GONE);
			outContainer.setVisibility(View.VISIBLE);
			String avatarUrl = UserInfoSettings.getCurrentUserInfo("figureurl");
			mAdapterIconViewHandler.setImageIcon(selfIcon,	avatarUrl);
			outTimeView.setText(Utils.getChatTime(message.getSendTime()));
			outContent.setText(content);
			// The current user's service flag defaults to 0 when none is stored.
			if (BillingUtils.isEndued(
					UserInfoSettings.getIntInfoForCurrentUser(
							"serviceflag", 
							0), 128)) {
				outContent.setBackgroundResource(R.drawable.duihua_di_vip2);
			} else {
				outContent.setBackgroundResource(R.drawable.bg_chat_item_outbox);
			}
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflating with no parent means the row layout gets no layout params from a parent.
		return LayoutInflater.from(context).inflate(R.layout.chat_item, null);
	}
}
