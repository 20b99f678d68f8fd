/*
 * Shows a list of activity comments parsed from a JSON response, and opens a user's profile when
 * their avatar is tapped. load replaces the list and loadMore appends to it; both read the
 * "results" array into ActivityCommentBean items and then refresh the list. getView fills each
 * row: the avatar goes through an AdapterIconViewHandler, the shared owner fields and click wiring
 * come from ActivityViewHelper with this adapter as the listener, and the reply line is built
 * here. onClick relies on ActivityViewHelper having tagged the avatar view with the owner's
 * UserInfo.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.ExpressionUtil;
import com.brileno.sns.app.MtaEvent;
import com.brileno.sns.app.R;
import com.brileno.sns.app.UserInfoActivity;
import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.bean.ActivityCommentBean;
import com.brileno.sns.app.utils.BitmapUtils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCommentsAdapter extends PartialDataAdapter implements View.OnClickListener {
	private final Context mContext;
	private final List<ActivityCommentBean> activities = new ArrayList<ActivityCommentBean>();
	/**
	 * Shows a cached avatar right away, or the morentouxiang drawable until the download ends, and
	 * then asks this adapter to redraw.
	 */
	private AdapterIconViewHandler mAdapterIconViewHandler; 

	public ActivityCommentsAdapter(Context context) {
		this.mContext = context;
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {
			@Override
			public Bitmap decodeByteArray(final byte[] data) {
				return BitmapUtils.decodeByteArray(data, 
						150, 5);
			}

			@Override
			public Bitmap decodeDefault() {
				return BitmapUtils.decodeResource(mContext, R.drawable.morentouxiang, 
						150, 5);
			}
		};
	}

	@Override
	public int getCount() {
		return activities.size();
	}

	@Override
	public Object getItem(int position) {
		return activities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so it does not stay with an item when the list is reloaded.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.activity_comment_item, null);
		}
		final ActivityCommentBean activity = activities.get(position);
		mAdapterIconViewHandler.setImageIcon(
				(ImageView) convertView.findViewById(R.id.header_icon),
				activity.getOwner().getAvatarUrl());

		// Passing this adapter as the listener sends avatar taps to onClick below, and the helper
		// sets the avatar tag that onClick casts to UserInfo.
		ActivityViewHelper.updateActivityView(convertView, new ActivityInfo(activity), this);

		final TextView replyView = (TextView)convertView.findViewById(R.id.reply_content);
		String replyContent;
		// Top comments show their bottom content alone. Otherwise a string resource is put in
		// front of it: message_reply for comments on the activity, message_comment for replies.
		if (activity.isTop()) { // top comment
			replyContent = activity.getBottomContent();
		} else if (activity.isAct()) { // The comment of the activity
			replyContent = mContext.getString(R.string.message_reply) 
					+ activity.getBottomContent();
		} else { //The reply
			replyContent = mContext.getString(R.string.message_comment)
					+ activity.getBottomContent();
		}
		// The combined text is parsed as HTML first and then passed to ExpressionUtil, so markup
		// in both the prefix and the content is rendered.
		replyView.setText(ExpressionUtil.getExpressionString(mContext, 
				Html.fromHtml(replyContent)));		

		convertView.setTag(activity.getActivityId());
		return convertView;
	}

	@Override
	public void load(JSONObject resut) {
		// Clearing first makes load a full replace, while loadMore alone appends.
		activities.clear();
		loadMore(resut);
	}

	@Override
	public void loadMore(JSONObject resut) {
		// A null result leaves the list unchanged but still notifies. On malformed JSON, parsing
		// stops at the failing entry, keeps the items added so far, and the list is still
		// refreshed.
		if (resut != null) {
			try {
				final JSONArray array = resut.getJSONArray("results");
				for (int i = 0; i < array.length(); i++) {
					final JSONObject activityObject = array.getJSONObject(i);
					activities.add(new ActivityCommentBean(activityObject));
				}
			} catch (JSONException e) {
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.header_icon: {
			UserInfoActivity.showUser(mContext, (UserInfo)v.getTag());
			
			StatService.trackCustomKVEvent(mContext, "piazza_userinfo", MtaEvent.getUserInfo());
			break;
		}
		}
	}
}
