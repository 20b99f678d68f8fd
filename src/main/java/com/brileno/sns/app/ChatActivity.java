/*
 * Shows a chat with one user passed in the launching intent, lets the user type or insert content
 * and send it, and keeps the list and background in step with app-wide broadcasts. onCreate wires
 * the expression helper, the message content panel and the list, then registers messagesListener,
 * which onDestroy unregisters. The list background comes from a stored local image URI first, then
 * a remote URL fetched through Cache. On NEWS_CHANGED the adapter reloads, and on
 * CHAT_BACKGROUND_CHANGED the background is redrawn. Leaving the screen marks the user's messages
 * seen and broadcasts NEWS_CHANGED when markAllSeen returns true.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;

import com.brileno.sns.app.adapter.ChatAdapter;
import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.ExpressionView;
import com.brileno.sns.app.editor.MessageContent;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.utils.BitmapUtils;
import com.tencent.stat.StatService;

public class ChatActivity extends BaseListActivity implements MessageContent.MessageContentListener, AdapterView.OnItemClickListener{
	
	public static final String EXTRA_USER = "user";

	private ChatAdapter mChatAdapter;
	private EditText textView;
	private UserInfo mUserInfo;
	private ExpressionViewHelper mExpressionViewHelper;
	private MessageContent messageContent;
	private View tipView;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.chat_list);
		
		updateChatBg();
		
		textView = (EditText) this.findViewById(R.id.content_view);
		// The anonymous helper subclass hides the message content panel whenever the text field is
		// tapped or the expression picker opens, so at most one of the two input panels is shown
		// at a time.
		mExpressionViewHelper = new ExpressionViewHelper(
				(ExpressionView)this.findViewById(R.id.expression_selector), 
				textView,
				this.findViewById(R.id.btn_expression),
				this
				){
					@Override
					protected void onEditTextClicked() {
						super.onEditTextClicked();
						
						messageContent.setVisibility(View.GONE);
					};
					
					@Override
					protected void onExpressionViewShow() {
						messageContent.setVisibility(View.GONE);
					}
				};
		
		messageContent = (MessageContent) this.findViewById(R.id.message_content);
		messageContent.setMessageContentListener(this);
		
		DefaultTextWatcher.watch(textView, 200);
		
		// getSerializableExtra returns null when the extra is missing, and the next line
		// dereferences it, so every caller must put EXTRA_USER.
		mUserInfo = (UserInfo)this.getIntent().getSerializableExtra(EXTRA_USER);

		mChatAdapter = new ChatAdapter(this, mUserInfo.getUserId());
		
		// The tip header is added before any setAdapter call, which older ListView versions
		// require for header views.
		tipView = LayoutInflater.from(this).inflate(R.layout.item_chat_tip, null);
		this.getListView().addHeaderView(tipView);
		
		// With messages, the real adapter is attached and the tip is dropped once there are more
		// than five: six messages remove it, five keep it.
		if(mChatAdapter.getCount() > 0){
			this.getListView().setAdapter(mChatAdapter);			
			if(mChatAdapter.getCount() > 5){
				this.getListView().removeHeaderView(tipView);			
			}
		} else {
			// placeholder adapter so the header tip is shown while there are no messages
			this.getListView().setAdapter(new BaseAdapter() {

				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					// Each placeholder row is a blank view one pixel high, so the single row gives
					// the header something to sit above without showing visible content.
					View view = new View(ChatActivity.this);
					AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1);
					view.setLayoutParams(lp);
					return view;
				}
				
				@Override
				public long getItemId(int position) {
					return position;
				}
				
				@Override
				public Object getItem(int position) {
					return position;
				}
				
				@Override
				public int getCount() {
					return 1;
				}
			});
		}
		this.getListView().setOnItemClickListener(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED");
		filter.addAction("com.brileno.sns.app.NEWS_CHANGED");
		registerReceiver(messagesListener, filter);
		
		// When no local background is stored, the app is asked to load one; a later
		// CHAT_BACKGROUND_CHANGED broadcast redraws it through messagesListener.
		if(UserInfoSettings.getCurrentUserInfo("local_chat_background") == null){
			LianaiApp.getInstance().loadChatBg();
		}
	}
	
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.back_btn:
			finish();
			break;
		case R.id.send_btn:
			send();
			break;
		case R.id.bg_change:
			startActivity(new Intent(this, ChatBgListActivity.class));
			break;
		case R.id.btn_gift:
			gift();
			break;
		case R.id.btn_message_content:
			onMessageContentBtnClicked();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * The keyboard is always closed first; the expression picker is closed only when the panel is
	 * about to open, so opening it never overlaps the picker.
	 */
	private void onMessageContentBtnClicked(){
		mExpressionViewHelper.closeInputMethod();
		if(messageContent.getVisibility() == View.VISIBLE ){
			messageContent.setVisibility(View.GONE);
		} else {
			mExpressionViewHelper.closeExpressionView();
			messageContent.setVisibility(View.VISIBLE);
		}
	}
	
	private void gift(){
		GiftCenter.start(this, mUserInfo.getUserId());
	}
	
	/**
	 * Both image paths decode with 800.0F passed to BitmapUtils and hand the bitmap to
	 * mBitmapCleaner. A stored local URI wins even when a remote URL also exists; with neither,
	 * the background is cleared.
	 */
	private void updateChatBg(){
		String url = UserInfoSettings.getCurrentUserInfo("chat_background");
		String urlLocal = UserInfoSettings.getCurrentUserInfo("local_chat_background");
		if(urlLocal != null){
			try {
				Bitmap bitmap = BitmapUtils.decodeStream(this.getContentResolver().openInputStream(Uri.parse(urlLocal)),800.0F);
		        if(bitmap != null){
		        	this.getListView().setBackgroundDrawable(new BitmapDrawable(this.getResources(), bitmap));
		        	mBitmapCleaner.loopBitmap(bitmap);
		        }
			} catch (Exception e) {
			}			
		} else if(url != null)  {
			// The request carries a message with what 1, and the handler acts only on what 1,
			// reading the downloaded bytes from the AsyncResult in msg.obj.
			Cache.load(url, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 1){
						byte[] data = (byte[]) ((AsyncResult)msg.obj).result;
						if(data != null){
					        Bitmap bitmap = BitmapUtils.decodeByteArray(data, 800.0F);
					        if(bitmap != null){
					        	ChatActivity.this.getListView().setBackgroundDrawable(new BitmapDrawable(ChatActivity.this.getResources(), bitmap));
					        	mBitmapCleaner.loopBitmap(bitmap);
					        }
						}
					}
				}
			}.obtainMessage(1));
			
		} else {
			this.getListView().setBackgroundDrawable(null);
		}
	}
	
	/**
	 * Back closes the open panel first, message content before the expression picker; the activity
	 * only finishes when closeExpressionView returns false.
	 */
	@Override
	public void onBackPressed() {
		if(messageContent.getVisibility() == View.VISIBLE) {
			messageContent.setVisibility(View.GONE);
		} else 	if(!mExpressionViewHelper.closeExpressionView()){
			super.onBackPressed();
		}
	}
	
	/**
	 * NEWS_CHANGED attaches the real adapter once it has rows, replacing the placeholder. The
	 * header count check keeps the tip from being removed a second time after earlier refreshes
	 * already passed five messages.
	 */
	private BroadcastReceiver messagesListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("com.brileno.sns.app.NEWS_CHANGED".equals(intent.getAction())){
				mChatAdapter.refresh();
				if(mChatAdapter.getCount() > 0){
					ChatActivity.this.getListView().setAdapter(mChatAdapter);					
				}
				if(mChatAdapter.getCount() > 5 && ChatActivity.this.getListView().getHeaderViewsCount() > 0){
					ChatActivity.this.getListView().removeHeaderView(tipView);			
				}
			} else if("com.brileno.sns.app.CHAT_BACKGROUND_CHANGED".equals(intent.getAction())){
				updateChatBg();
			}
		}
	};
	/**
	 * The NEWS_CHANGED broadcast is only sent when markAllSeen returns true, so other screens
	 * reload only after a change.
	 */
	private void markAsRead(){
		if(MessageInfo.markAllSeen(mUserInfo.getUserId())){
			ChatActivity.this.sendBroadcast(new Intent("com.brileno.sns.app.NEWS_CHANGED"));
		}
	}
	
	/**
	 * Empty input is ignored; otherwise a stat event is logged, the text goes out through
	 * LianaiApp, and the field is cleared.
	 */
	private void send(){
		String content = textView.getText().toString();
		if(!TextUtils.isEmpty(content)) {
			StatService.trackCustomKVEvent(this, "message_sent", MtaEvent.getUserInfo());
			LianaiApp.getInstance().sendMsg(this, mUserInfo.getUserId(), content);
			textView.setText(null);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// markAsRead runs before the receiver is unregistered.
		markAsRead();
		
		unregisterReceiver(messagesListener);
	}
	@Override
	public void onContentSelected(String content) {
		setContent(content);
	}
	
	/**
	 * Inserts the content at the cursor, then moves the cursor to the end. Example: text "hello"
	 * with the cursor at 2 and content "X" becomes "heXllo", with the cursor at 6.
	 */
	private void setContent(String content){
		int postion = textView.getSelectionStart();
		String old = textView.getText().toString();
		textView.setText(
				new StringBuilder(old.substring(0, postion))
						.append(content)
						.append(old.substring(postion))
						.toString()
				);
		textView.setSelection(textView.length());
	}

	/**
	 * Tapping any list row closes the keyboard, the message content panel and the expression
	 * picker.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		mExpressionViewHelper.closeInputMethod();
		if(messageContent.getVisibility() == View.VISIBLE) {
			messageContent.setVisibility(View.GONE);
		}
		mExpressionViewHelper.closeExpressionView();
	}
	
}
