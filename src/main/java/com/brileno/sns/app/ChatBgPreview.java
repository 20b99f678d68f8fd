/*
 * Previews one chat background, received as a ChatBgInfo extra, and lets the user apply it. load
 * starts a Cache download only when no bytes are cached, then refresh shows one of three states: a
 * progress view while the download is pending, a refresh button when no data is available, or the
 * title, description and decoded image. When the download message arrives, ACTION_PREVIEW_LOADED
 * is broadcast so ChatBgListActivity repaints its rows, and the preview redraws. The activity
 * finishes when started without a ChatBgInfo and on any CHAT_BACKGROUND_CHANGED broadcast.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.ChatBgInfo;
import com.brileno.sns.app.utils.BitmapUtils;

public class ChatBgPreview extends BaseActivity {
	
	public static final String ACTION_PREVIEW_LOADED = "com.brileno.sns.app.PREVIEW_LOADED";
	
	private static final String EXTRA_CHAT_BG = "chat_background";
	
	private View refreshPannel, infoPannel;
	private TextView titleView, descView;
	private ImageView container, progressView;
	private Button refreshBtn;
	
	private ChatBgInfo mChatBgInfo;
	
	/**
	 * Entry point used by the background list; the ChatBgInfo travels as a Serializable extra.
	 */
	public static void preview(Context context, ChatBgInfo chatbg){
		Intent in = new Intent(context, ChatBgPreview.class);
		in.putExtra(EXTRA_CHAT_BG, chatbg);
		context.startActivity(in);
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.chat_bg_preview);
		
		container = (ImageView) this.findViewById(R.id.container_root);
		refreshPannel = this.findViewById(R.id.refresh_pannel);
		infoPannel = this.findViewById(R.id.info_pannel);
		
		refreshBtn = (Button)this.findViewById(R.id.btn_refresh);
		progressView = (ImageView) this.findViewById(R.id.progress);
		titleView = (TextView) this.findViewById(R.id.title);
		descView = (TextView) this.findViewById(R.id.description);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED");
		registerReceiver(bgListener, filter);
		
		mChatBgInfo = (ChatBgInfo) this.getIntent().getSerializableExtra(EXTRA_CHAT_BG);
		// The receiver is already registered here, so finishing early still lets onDestroy
		// unregister it without error.
		if(mChatBgInfo == null) {
			finish();
		} else {
			load();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(bgListener);
	}
	
	private BroadcastReceiver bgListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED".equals(intent.getAction())){
				finish();
			}
		}
	};
	
	private void load(){
		if(Cache.load(mChatBgInfo.getUrl()) == null){
			// The handler acts only on what 1, the message handed to Cache, and then re-reads the
			// cached bytes through refresh.
			Cache.load(mChatBgInfo.getUrl(), new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 1){
						ChatBgPreview.this.sendBroadcast(new Intent(ACTION_PREVIEW_LOADED));
						refresh();
					}
				}
			}.obtainMessage(1));
		}
		// Calling refresh at once shows the progress view right after a download starts, or the
		// cached image when no download was needed.
		refresh();
	}
	
	private void refresh(){
		if(Cache.hasPending(mChatBgInfo.getUrl())){
			refreshPannel.setVisibility(View.VISIBLE);
			refreshBtn.setVisibility(View.GONE);
			
			progressView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
			
			infoPannel.setVisibility(View.GONE);
		} else {
			byte[] data = Cache.load(mChatBgInfo.getUrl());
			if(data == null){
				refreshPannel.setVisibility(View.VISIBLE);
				refreshBtn.setVisibility(View.VISIBLE);
				
				progressView.setVisibility(View.GONE);
				
				infoPannel.setVisibility(View.GONE);
			} else {
				// The cached bytes are decoded with 800.0F passed to BitmapUtils before being
				// shown.
				refreshPannel.setVisibility(View.GONE);  // gone
				
				infoPannel.setVisibility(View.VISIBLE);
				
				titleView.setText(mChatBgInfo.getTitle());
				descView.setText(mChatBgInfo.getDescription());
				
		        Bitmap bitmap = BitmapUtils.decodeByteArray(data, 800.0F);
		        container.setImageBitmap(bitmap);
			}
		}
	}
	
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back_btn:
			finish();
			break;
		case R.id.btn_refresh:
			load();
			break;
		case R.id.action_icon:
			// Applying only asks LianaiApp to set the background by id and URL; this screen closes
			// once a CHAT_BACKGROUND_CHANGED broadcast reaches bgListener.
			LianaiApp.getInstance().setChatBg(mChatBgInfo.getId(), mChatBgInfo.getUrl());
			break;
		default:
			break;
		}
	}

}
