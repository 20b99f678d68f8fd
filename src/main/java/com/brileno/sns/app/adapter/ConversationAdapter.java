/*
 * Lists the current user's conversations from a local content provider view, one row per peer.
 * Each row shows the avatar, name, last message time and text, a new-message count, and VIP,
 * certification and pin markers. The constructor starts with no cursor and calls refresh, which
 * queries conversation_view for rows owned by the account's open ID and swaps that cursor in.
 * bindView builds both a MessageInfo and a UserInfo from the same cursor row. Tapping an avatar
 * records a statistics event and opens that user's profile.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.ExpressionUtil;
import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.R;
import com.brileno.sns.app.UserInfoActivity;
import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

public class ConversationAdapter extends CursorAdapter {
	private AdapterIconViewHandler mAdapterIconViewHandler;

	public ConversationAdapter(final Context context) {
		// The adapter starts with no cursor and without the auto-requery flag, so data appears
		// only through refresh.
		super(context, null, false);
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

			@Override
			public Bitmap decodeByteArray(byte[] bytes) {
				return BitmapUtils.decodeByteArray(bytes, 150.0F, -1.0F);
			}

			@Override
			public Bitmap decodeDefault() {
				return BitmapUtils.decodeResource(context,
						R.drawable.morentouxiang, 150.0F, -1.0F);
			}
		};
		refresh();
	}

	public void refresh() {
	    // new messages first, then pinned users, then newest
	    final String OrderBy = "msg_new desc,(serviceflag & 1) desc,msg_time desc,_id desc";
		// changeCursor swaps in the new query result and closes the previous cursor; callers run
		// refresh again to see changed data.
		changeCursor(ContentProvider.getInstance().query(
				"conversation_view", null,
				"message_ownerid=?",
				new String[] { TencentManager.getInstance().getOpenID() },
				OrderBy)
				);
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// _count is the number of new messages in this conversation and drives both the pinned
		// styling and the count label.
		int count = cursor.getInt(cursor.getColumnIndex("_count"));
		MessageInfo messageInfo = new MessageInfo(cursor);
		final UserInfo userInfo = new UserInfo(cursor);
		view.setTag(userInfo);

		ImageView headView = (ImageView) view.findViewById(R.id.header_icon);
                TextView name = (TextView) view.findViewById(R.id.name);
                TextView sendTime = (TextView) view.findViewById(R.id.send_time);
                TextView newCount = (TextView) view.findViewById(R.id.new_msg_count);
                TextView messageContent =  (TextView) view.findViewById(R.id.message_content);
                ImageView vipIcon = (ImageView) view.findViewById(R.id.vip_icon);
                ImageView topIcon = (ImageView) view.findViewById(R.id.top_icon);
                ImageView certIcon = (ImageView) view.findViewById(R.id.cert_icon);
                
                // Pinned styling needs both the service flag check and at least one new message.
                // Otherwise the background and pin icon are reset, which recycled views need so
                // they don't keep the previous row's look.
                if(BillingUtils.isEndued(userInfo.getServiceFlag(), 1) && count > 0) {
                  view.setBackgroundResource(R.drawable.bg_conversation_item_top);
                  topIcon.setVisibility(View.VISIBLE);
                } else {
                  view.setBackgroundResource(0);
                  topIcon.setVisibility(View.GONE);
                }
                vipIcon.setVisibility(userInfo.isVip() ? View.VISIBLE : View.GONE);
                certIcon.setVisibility(userInfo.isCert() ? View.VISIBLE : View.GONE);
                // A new listener is created on each bind so it captures this row's user, not the
                // user a recycled view showed before.
                headView.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    StatService.trackCustomKVEvent(context, "message_userinfo", MtaEvent.getUserInfo());
                    UserInfoActivity.showUser(context, userInfo);
                  }
                });
                mAdapterIconViewHandler.setImageIcon(headView, userInfo.getAvatarUrl());
                name.setText(userInfo.getNickName());
                sendTime.setText(Utils.getChatTime(messageInfo.getSendTime()));
                // With no new messages the label text is null, which clears any count left from a
                // recycled row.
                newCount.setText(count > 0 ? context.getString(R.string.new_message, count)
                    : null);
                // The content gets a trailing space, is parsed as HTML and is then passed through
                // ExpressionUtil.
                messageContent.setText(ExpressionUtil.getExpressionString(context, Html.fromHtml(messageInfo.getContent() + " ")));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return LayoutInflater.from(context).inflate(R.layout.conversation_item,
				null);
	}

}
