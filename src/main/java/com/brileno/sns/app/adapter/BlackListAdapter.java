/*
 * Lists blocked users from a JSON response; each row has a nickname, an avatar and a remove
 * button. load replaces the list and loadMore appends BlackListInfoBean items read from the
 * "results" array, and both then refresh the list. The remove button is tagged with the user id
 * and handled by the listener passed in, so this adapter does not remove anyone itself.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.bean.BlackListInfoBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListAdapter extends PartialDataAdapter {

	private final Context mContext;
	private final List<BlackListInfoBean> users = new ArrayList<BlackListInfoBean>();
	/**
	 * Receives taps on each row's del_btn, whose tag holds the user id to remove.
	 */
	private View.OnClickListener mOnClickListener;
	private AdapterIconViewHandler mAdapterIconViewHandler;

	public BlackListAdapter(Context context, View.OnClickListener listener){
		mContext=context;
		mOnClickListener=listener;
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

			@Override
			public Bitmap decodeByteArray(final byte[] data) {
				return BitmapUtils.decodeByteArray(data, 150, 5);
			}

			@Override
			public Bitmap decodeDefault() {
				return BitmapUtils.decodeResource(mContext, R.drawable.morentouxiang, 150, 5);
			}
		};
	}

	@Override
	public void load(JSONObject result) {
		// Clearing first makes load a full replace of the list.
		users.clear();
		loadMore(result);
	}

	@Override
	public int getCount() {
		return users.size();
	}

	@Override
	public Object getItem(int position) {
		return users.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(null == convertView) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.blacklist_info_item, null);
		} 
		final BlackListInfoBean userInfo = users.get(position);

		final TextView nameView = (TextView)convertView.findViewById(R.id.name);
		nameView.setText(userInfo.getNickName());
		
		// A cached avatar shows at once. Otherwise the default image shows, and this adapter
		// redraws when the download ends.
		mAdapterIconViewHandler.setImageIcon		
			((ImageView) convertView.findViewById(R.id.header_icon),
			userInfo.getFigureUrl());		
		// The whole row is tagged with a UserInfo that holds only the id and nickname, not the
		// full bean.
		convertView.setTag(new UserInfo(userInfo.getUserId(), userInfo.getNickName()));
		// remove from black list
		final View delBtn = convertView.findViewById(R.id.del_btn);
		delBtn.setTag(userInfo.getUserId());
		delBtn.setOnClickListener(mOnClickListener);
		return convertView;
	}

	@Override
	public void loadMore(JSONObject result) {
		// A null result or malformed JSON keeps whatever was already parsed, and the list is still
		// refreshed.
		if (result != null) {
			try {
				final JSONArray array = result.getJSONArray("results");
				for(int i = 0; i < array.length(); i++) {
					final JSONObject object = array.getJSONObject(i);
					users.add(new BlackListInfoBean(object));
				}
			} catch (JSONException e) {
			}
		}
		notifyDataSetChanged();
	}
}
