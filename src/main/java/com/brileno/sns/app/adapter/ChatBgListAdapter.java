/*
 * Keeps the list of chat backgrounds parsed from a JSON "results" array and draws each row with a
 * preview image, a title and an action icon. The preview goes through an AdapterIconViewHandler.
 * The full image's state is read from Cache on every bind: cached, downloading, or absent. Tapping
 * the icon either applies a cached background through LianaiApp or starts the download. When that
 * download reports back, the list is redrawn so the icon shows the new cache state.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.ChatBgInfo;
import com.brileno.sns.app.http.bean.ChatBgBean;
import com.brileno.sns.app.utils.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter that lists the chat background pictures. A picture that is not
 * cached yet is downloaded on tap; a cached one is set as the chat background.
 */
public class ChatBgListAdapter extends PartialDataAdapter {
	private final Context mContext;	
	private final List<ChatBgBean> bgIcons = new ArrayList<ChatBgBean>();
	private AdapterIconViewHandler mAdapterIconViewHandler;

	public ChatBgListAdapter(Context context) {
		this.mContext = context;
		// Cached previews and the liaotian_cj_default fallback are decoded with different size
		// arguments.
		mAdapterIconViewHandler = new AdapterIconViewHandler(this) {

			@Override
			public Bitmap decodeByteArray(final byte[] data) {
				return BitmapUtils.decodeByteArray(data, 800);
			}

			@Override
			public Bitmap decodeDefault() {
				return BitmapUtils.decodeResource(mContext, R.drawable.liaotian_cj_default, 
						150);
			}
		};
	}

	@Override
	public void load(JSONObject resut) {
		// Clearing first makes load a full replace, while loadMore appends.
		bgIcons.clear();
		loadMore(resut);
	}

	@Override
	public void loadMore(JSONObject resut) {
		// A null result or malformed JSON keeps what was already parsed, and the list is still
		// refreshed.
		if (resut != null) {
			try {
				final JSONArray array = resut.getJSONArray("results");
				for(int i = 0; i < array.length(); i++) {
					final JSONObject object = array.getJSONObject(i);
					bgIcons.add(new ChatBgBean(object));
				}
			} catch (JSONException e) {
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return bgIcons.size();
	}

	@Override
	public Object getItem(int position) {
		return bgIcons.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.chat_bg_item, null);
		}
		final ChatBgBean chatBg = bgIcons.get(position);

		//display the image and information
		mAdapterIconViewHandler.setImageIcon(
				(ImageView) convertView.findViewById(R.id.pre_icon),
				chatBg.getUrlPre());
		final TextView titleView = (TextView) convertView.findViewById(R.id.icon_name);
		//The image view for setting and downloading
		final ImageView downloadView = (ImageView) convertView.findViewById(R.id.action_icon);

		titleView.setText(chatBg.getTitle());

		// The icon has three states: the full image is already cached, a download is pending in
		// Cache, or neither.
		final byte[] bgData = Cache.load(chatBg.getUrl());
		if (bgData != null) {
			downloadView.setImageResource(R.drawable.liaotian_cj_download3);
		} else if (Cache.hasPending(chatBg.getUrl())) {//Check the current status of the download
			downloadView.setImageResource(R.anim.progress_anim);	
			downloadView.setVisibility(View.GONE);
			downloadView.setVisibility(View.VISIBLE);
		} else {
			downloadView.setImageResource(R.drawable.bg_btn_download);
		}
		downloadView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {  
				// The cache is checked again at tap time, because the download may have finished
				// after this row was bound.
				final byte[] bgData = Cache.load(chatBg.getUrl());
				if (bgData != null) {
					LianaiApp.getInstance().setChatBg(chatBg.getId(), chatBg.getUrl());
				} else {					
					//Set the animation for downloading when the download begins.
					((ImageView)v).setImageResource(R.anim.progress_anim);
					v.setVisibility(View.GONE);
					v.setVisibility(View.VISIBLE);
					//Do not download again if it is in downloading
					if (!Cache.hasPending(chatBg.getUrl())) {
						// The Handler is created during the click on the main thread, so the
						// result is handled there. Only a message with what equal to 1 redraws the
						// list, which lets getView pick up the cached state.
						Cache.load(chatBg.getUrl(), new Handler() {
							@Override
							public void handleMessage(Message msg) {
								if (msg.what == 1) {
									ChatBgListAdapter.this.notifyDataSetChanged();
								}
							}
						}.obtainMessage(1));
					}
				}
			}
		});

		// The row is tagged with a ChatBgInfo built from this bean.
		convertView.setTag(new ChatBgInfo(chatBg));
		return convertView;
	}	
}
