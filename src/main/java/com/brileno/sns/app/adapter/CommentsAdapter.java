/*
 * Shows a list of comments parsed from JSON responses, each row with the author's avatar,
 * nickname, relative time and text. load replaces the list and loadMore appends to it, and both
 * refresh the view afterwards. getView binds a row and tags the avatar with its author so that
 * onClick can open that user's profile and record a statistics event. Avatars are decoded through
 * an AdapterIconViewHandler tied to this adapter.
 */
package com.brileno.sns.app.adapter;

import android.app.Activity;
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
import com.brileno.sns.app.data.CommentInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.bean.CommentBean;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsAdapter extends PartialDataAdapter implements View.OnClickListener {

	/**
	 * Backing list read by getCount, getItem and getView; only load and loadMore change it.
	 */
	private final List<CommentInfo> comments = new ArrayList<CommentInfo>();
	private final Activity mContext;

	private AdapterIconViewHandler mAdapterIconViewHandler;

    public CommentsAdapter(Activity context) {
		super();
		mContext = context;
		// The fetched avatar and the default drawable are decoded with the same two arguments, so
		// change both together or placeholder and loaded avatars will be decoded differently.
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

			@Override
			public Bitmap decodeByteArray(byte[] bytes) {
				return BitmapUtils.decodeByteArray(bytes, 150.0F, 5.0F);
			}

			@Override
			public Bitmap decodeDefault() {
				return BitmapUtils.decodeResource(mContext,
						R.drawable.morentouxiang, 150.0F, 5.0F);
			}
		};
	}
	
	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int index) {
		return comments.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.comment_item, null);
		}
		ImageView headView = (ImageView) convertView.findViewById(R.id.header_icon);
		final CommentInfo comment = comments.get(index);
		mAdapterIconViewHandler.setImageIcon(headView, comment.getOwner().getAvatarUrl());
		// onClick casts this tag back to UserInfo, so it must be set on every bind, recycled views
		// included.
		headView.setTag(comment.getOwner());
		headView.setOnClickListener(this);

		TextView nickName = (TextView) convertView.findViewById(R.id.name);
		TextView time = (TextView) convertView.findViewById((R.id.time));
		TextView contentText = (TextView) convertView.findViewById(R.id.content);

		nickName.setText(comment.getOwner().getNickName());
		time.setText(Utils.getChatTime(comment.getTime()));
		String content;
		// A null receiver name means a plain comment; otherwise the comment_reply string,
		// formatted with the receiver's name, is put in front of the text.
		if(comment.getReceiverName() == null) {
		  content = comment.getContent();
		} else {
			content = mContext.getString(R.string.comment_reply, comment.getReceiverName()) + comment.getContent();
		}
		// The text is parsed as HTML before ExpressionUtil processes it, so markup in the content
		// or in the reply prefix is interpreted rather than shown literally.
		contentText.setText(ExpressionUtil.getExpressionString(convertView.getContext(), Html.fromHtml(content)));
		convertView.setTag(comment);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		// Only the avatar registers this listener, so header_icon is the only case handled.
		case R.id.header_icon:
			UserInfoActivity.showUser(mContext, (UserInfo) v.getTag());
			StatService.trackCustomKVEvent(mContext, "piazza_userinfo", MtaEvent.getUserInfo());
			break;
		}
	}

	@Override
	public void load(JSONObject result) {
		// Clearing first and then reusing loadMore makes load a replace, while loadMore alone
		// appends.
		comments.clear();
		loadMore(result);
	}

	@Override
	public void loadMore(JSONObject result) {
		// A null result still reaches notifyDataSetChanged, so load(null) leaves an empty,
		// refreshed list; a JSONException stops parsing but keeps the rows already added.
		if(result != null) {
			try {
				JSONArray array = result.getJSONArray("results");
				for(int i = 0; i < array.length(); i++) {
					comments.add(new CommentInfo(new CommentBean(array.getJSONObject(i))));
				}
			} catch (JSONException e) {
			}
		}
		notifyDataSetChanged();
	}
}
