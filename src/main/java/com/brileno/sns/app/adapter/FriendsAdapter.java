/*
 * Shows the local friend list of one friend type as a grid or list, reading friend_view through
 * the content provider. The constructor sets up avatar decoding and sizes icons from the screen
 * width and the preferred grid column count, then loads the cursor with refresh. bindView fills
 * each row from a UserInfo built on the cursor and picks the action button by friend type. onClick
 * either follows the user or, for the two attention types, opens a chat through the parent
 * activity once the user info check passes.
 */
package com.brileno.sns.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.ChatActivity;
import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;

public class FriendsAdapter extends CursorAdapter implements View.OnClickListener{
	
	private final Activity mActivity;
	/**
	 * Set at construction; it selects which rows refresh queries and which action the button shows
	 * and performs.
	 */
	private int mFriendType;
	private final int iconSize;
	private final AdapterIconViewHandler mAdapterIconViewHandler;
	
    private static final int MARGIN = 10;

	public FriendsAdapter(Activity context, int defaultType) {
		super(context, null, false);
		mActivity = context;
		mFriendType = defaultType;
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

			@Override
			public Bitmap decodeByteArray(byte[] bytes) {
				return BitmapUtils.decodeByteArray(bytes, 150.0F, 5.0F);
			}

			@Override
			public Bitmap decodeDefault() {
				return BitmapUtils.decodeResource(mActivity,
						R.drawable.morentouxiang, 150.0F, 5.0F);
			}
		};
		DisplayMetrics displayMetrics = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The icon edge is the screen width divided by the grid columns, minus the margin, capped
		// at 200 pixels. A 720 pixel screen with 3 columns gives 240 - 10 = 230, capped to 200; a
		// 480 pixel screen gives 150.
		iconSize = Math.min(200, displayMetrics.widthPixels / Utils.getPrefGridColumns(context) - MARGIN);
	    refresh();
	}

	public void refresh() {
	    // Rows with an avatar URL sort before rows without one, then by descending _id within each
	    // group.
	    changeCursor(ContentProvider
	        .getInstance()
	        .query("friend_view",
	            null, UserInfo.toRtSelection(),
	            UserInfo.toRtSelectionArgs(mFriendType), "(case when avatarURL is null then 2 else 1 end),_id desc"));
	}
	
	  /**
	   * @return the friend type this adapter lists
	   */
	  public int getFriendType() {
	    return mFriendType;
	  }
	  

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Setting 0 (grid) shows only user_info under the icon and 1 (list) only other_info; any
		// other value leaves the visibility the recycled view already had.
		switch(SystemSettings.getIntSetting("orientation_userlist", 0)) {
		case 0:
		    view.findViewById(R.id.other_info).setVisibility(View.GONE);
			view.findViewById(R.id.user_info).setVisibility(View.VISIBLE);
			break;
		case 1:
			view.findViewById(R.id.other_info).setVisibility(View.VISIBLE);
			view.findViewById(R.id.user_info).setVisibility(View.GONE);
			break;
		default:
			break;
		}

		UserInfo userInfo = new UserInfo(cursor);

		mAdapterIconViewHandler.setImageIcon((ImageView) view
				.findViewById(R.id.header_icon), userInfo.getAvatarUrl());
		
		UserItemViewHelper.update(view, userInfo);

		view.setTag(userInfo);
		
		ImageView actionBtn = (ImageView) view.findViewById(R.id.action_btn);
		ImageView newMarker = (ImageView) view.findViewById(R.id.new_marker);
		TextView userInfoView = (TextView) view.findViewById(R.id.user_info);
        // The age text is appended only for a positive age; 0 or less shows the nickname alone.
        if(userInfo.getAge() > 0) {
            userInfoView.setText(userInfo.getNickName() + " " + context.getString(R.string.age_text, userInfo.getAge()));
        } else {
            userInfoView.setText(userInfo.getNickName());
        }
		// INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
		// are new.
		newMarker.setVisibility(userInfo.isNewAdd() ? View.VISIBLE : View.INVISIBLE);
		// Types other than I_ATTENTION and BOTH_ATTENTION get the attention button. This test
		// matches the one in onClick, so the icon and the action stay paired.
		if(mFriendType != UserInfoSettings.TYPE_FRIEND_I_ATTENTION && mFriendType != UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION) {
			actionBtn.setImageResource(R.drawable.bg_btn_attention);
		} else {
			actionBtn.setImageResource(R.drawable.xiexin);
		}
		// onClick reads this tag to know which user the button belongs to.
		actionBtn.setTag(userInfo);
		actionBtn.setOnClickListener(this);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.user_info_item,
				null);

		View iconView = view.findViewById(R.id.icon);
		// Square params replace the layout's own. They are applied once when the view is created,
		// and recycled views keep them.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(iconSize, iconSize);
		params.topMargin = 3;
		params.bottomMargin = 3;
		iconView.setLayoutParams(params);
		return view;
	}

	@Override
	public void onClick(View v) {
		if(mFriendType != UserInfoSettings.TYPE_FRIEND_I_ATTENTION && mFriendType != UserInfoSettings.TYPE_FRIEND_BOTH_ATTENTION) {
			// For the same types that bindView gives the attention button, a click goes to
			// LianaiApp.attention with this row's user.
			LianaiApp.getInstance().attention(mActivity, (UserInfo) v.getTag(), null);
		} else if(!UserInfoSettings.validUserInfo(mActivity)) {
		  return;
		} else {
			Intent intent = new Intent(v.getContext(), ChatActivity.class);
			intent.putExtra("user", (UserInfo) v.getTag());
			// The chat is started through the activity's parent, so mActivity must be hosted
			// inside a parent activity.
			mActivity.getParent().startActivity(intent);
		}
		
	}
	
}
