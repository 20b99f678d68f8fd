/*
 * Shows one activity post with its comments and lets the user comment, reply to a comment, delete
 * comments, praise ("top") the post, open the owner's profile, send a gift or open post options.
 * The post comes either as a serialized extra or, when only an id is given, from an asynchronous
 * getActivityByid request shown behind a progress dialog. Every server call goes through
 * ConnectionManager.requestAsync with a message from the shared handler, whose what code picks the
 * branch that handles the result. After each successful change the local ActivityInfo is updated,
 * the header redrawn and an ACTIVITY_UPDATED broadcast sent. The text field's tag holds the
 * comment being replied to, if any.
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
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.json.JSONObject;

import com.brileno.sns.app.adapter.ActivityViewHelper;
import com.brileno.sns.app.adapter.CommentsAdapter;
import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.data.CommentInfo;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.editor.ExpressionView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.bean.ActivityBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

public class CommentsListView extends BaseListActivity implements
		View.OnClickListener {

	/**
	 * Message codes: each request passes handler.obtainMessage(code), so its result comes back to
	 * handleMessage under that same code.
	 */
	private static final int EVENT_COMMENT = 1;
	private static final int EVENT_TOP = 2;
	private static final int EVENT_ACTIVITY = 3;
	private static final int EVENT_COMMENT_DEL = 4;
	/**
	 * The post being shown; null until onActivityLoaded runs when only an id was passed, and then
	 * replaced by the loaded copy.
	 */
	private ActivityInfo activity;
	private View activityView;
	private CommentsAdapter mCommentsAdapter;
	private RefreshListView mRefreshListView;
	private EditText textView;
	private ExpressionViewHelper mExpressionViewHelper;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// The long-pressed row's tag holds its CommentInfo; the menu item id is the string
		// resource id itself, which onContextItemSelected matches on.
		CommentInfo comment = (CommentInfo) ((AdapterView.AdapterContextMenuInfo) menuInfo).targetView
				.getTag();

		// only the activity owner or the comment owner may remove a comment
		String openId = TencentManager.getInstance().getOpenID();
		if (Utils.isEqual(openId, activity.getOwner().getUserId())
				|| Utils.isEqual(openId, comment.getOwner().getUserId())) {
			menu.add(0, R.string.menu_remove_comment, 0,
					R.string.menu_remove_comment);
		}

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		// After the delete request is started, control still falls to the superclass, whose return
		// value is passed on.
		case R.string.menu_remove_comment: {
			CommentInfo comment = (CommentInfo) ((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo()).targetView.getTag();
			deleteComment(comment.getCommentId());
		}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Only sends the request; the comment count and the list change only when EVENT_COMMENT_DEL
	 * reports success.
	 */
	protected void deleteComment(String commentId) {

		Bundle bundle = new Bundle();
		bundle.putString("activityid", activity.getActivityId());
		bundle.putString("commentid", commentId);

		ConnectionManager.getInstance().requestAsync(
				"activity.do?delComment", bundle, handler.obtainMessage(EVENT_COMMENT_DEL));

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Dismissed here so the dialog is not left on screen if the activity is destroyed before
		// the load by id completes.
		dismissProgressView();

		// Pairs with the registerReceiver call at the end of onCreate.
		unregisterReceiver(receiver);
	}

	/**
	 * A no-argument Handler uses the looper of the thread that builds the activity, so every
	 * branch may touch views directly.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case EVENT_COMMENT: {
				AsyncResult async = (AsyncResult) msg.obj;

				// On success: bump the local comment count, redraw and broadcast, refresh the
				// list, then hide the keyboard and the expression panel.
				if (LianaiApp.getInstance().checkResponse(async)) {
					activity.commentAdded();
					updateActivity();
					mRefreshListView.doRefresh();
					mExpressionViewHelper.closeInputMethod();
					mExpressionViewHelper.closeExpressionView();
					
					StatService.trackCustomKVEvent(CommentsListView.this, "piazza_comment_success", MtaEvent.getUserInfo());
				}
				break;
			}

			case EVENT_COMMENT_DEL: {
				AsyncResult async = (AsyncResult) msg.obj;

				if (LianaiApp.getInstance().checkResponse(async)) {
					// Only the count is changed locally; the removed row disappears through the
					// list refresh rather than by editing the adapter.
					activity.commentDeleted();
					updateActivity();
					mRefreshListView.doRefresh();
				}
				break;
			}

			case EVENT_TOP: {
				AsyncResult async = (AsyncResult) msg.obj;

				if (LianaiApp.getInstance().checkResponse(async)) {
					activity.setPraised();
					updateActivity();
					StatService.trackCustomKVEvent(CommentsListView.this, "piazza_top_success", MtaEvent.getUserInfo());
				}else{
					StatService.trackCustomKVEvent(CommentsListView.this, "piazza_top_fail", MtaEvent.getUserInfo());
				}
				break;
			}

			case EVENT_ACTIVITY: {
				AsyncResult async = (AsyncResult) msg.obj;
				onActivityLoaded(async);
				break;
			}
			}
		}

	};

	/**
	 * Closes this screen when another screen reports that this same post was deleted.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.brileno.sns.app.ACTIVITY_DELETED".equals(action)) {

				onActivityDeleted((ActivityInfo) intent
						.getSerializableExtra("activity"));

			}
		}

	};

	protected void onActivityDeleted(ActivityInfo activityInfo) {

		// activity is still null while a post is loading by id, so a deletion broadcast arriving
		// then is ignored.
		if (activity != null
				&& Utils.isEqual(activity.getActivityId(),
						activityInfo.getActivityId())) {
			finish();
		}
	}

	/**
	 * Called after every successful change: sends the changed post to other screens and redraws
	 * this screen's header from it.
	 */
	private void updateActivity() {

		Intent intent = new Intent("com.brileno.sns.app.ACTIVITY_UPDATED");
		intent.putExtra("activity", activity);
		sendBroadcast(intent);

		ActivityViewHelper.updateActivityView(activityView, activity, this);

	}

	/**
	 * A failed response check or any exception while parsing the result closes the screen, since
	 * there is then no post to show.
	 */
	private void onActivityLoaded(AsyncResult asyncResult) {
		try {
			if (LianaiApp.getInstance().checkResponse(asyncResult)) {
				JSONObject jobj = LianaiApp.getInstance().handleResponse(asyncResult)
						.getJSONObject("result");
				
				activity = new ActivityInfo(new ActivityBean(jobj));
				
				if(activity != null){
					// Header and comment list both need activity set; the progress dialog is
					// removed only after both have been started.
					updateActivityView();
					updateCommentsView();
					dismissProgressView();
					updateActivity();
				}else{
					finish();
				}
			} else {
				finish();
			}
		} catch (Exception e) {
			finish();
		}
	}

	private void updateActivityView() {

		ActivityViewHelper.updateActivityView(activityView, activity, this);

		// Loads the owner's avatar asynchronously; null bytes or an image that fails to decode
		// leave the header icon unchanged.
		new IconLoader(activity.getOwner().getAvatarUrl()) {

			@Override
			public void onLoaded(byte[] bytes) {

				if (bytes != null) {

					Bitmap bitmap = BitmapUtils.decodeByteArray(bytes, 150f,
							5f);
					if (bitmap != null) {
						((ImageView) findViewById(R.id.header_icon))
								.setImageBitmap(bitmap);
					}

				}

			}

		}.load();
	}

	/**
	 * Points the list at this post's getCommentList request; must run after activity is set, since
	 * the id comes from it.
	 */
	private void updateCommentsView() {
		mRefreshListView.setRequestAction("activity.do?getCommentList");
		Bundle bundle = new Bundle();
		bundle.putString("activityid", activity.getActivityId());
		mRefreshListView.setRequestArgs(bundle);

		mRefreshListView.refresh();
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.comment_list);

		activityView = findViewById(R.id.activity_view);

		textView = (EditText) findViewById(R.id.content_view);
		DefaultTextWatcher.watch(textView,200);

		mExpressionViewHelper = new ExpressionViewHelper(
				(ExpressionView) findViewById(R.id.expression_selector),
				textView, findViewById(R.id.btn_expression), this);

		mCommentsAdapter = new CommentsAdapter(this);

		mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
		mRefreshListView.setEmptyText(R.string.empty_comments);
		mRefreshListView.setAdapter(mCommentsAdapter);
		registerForContextMenu(getListView());

		// Two entry paths: a full ActivityInfo extra, or an "activity_id" string extra handled in
		// the else branch.
		activity = (ActivityInfo) getIntent().getSerializableExtra("activity");

		if (activity != null) {
			updateActivityView();
			updateCommentsView();
		} else {
			// only the id was passed, load the activity first
			Bundle bunde = new Bundle();
			bunde.putString("activityid", getIntent()
					.getStringExtra("activity_id"));
			ConnectionManager.getInstance().requestAsync(
					"activity.do?getActivityByid", bunde,
					handler.obtainMessage(EVENT_ACTIVITY));
			showProgressView();
		}

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.brileno.sns.app.ACTIVITY_DELETED");

		// Registered on both paths; onDestroy unregisters it.
		registerReceiver(receiver, intentFilter);
		
		StatService.trackCustomKVEvent(this, "piazza_view_activity", MtaEvent.getUserInfo());
	}

	/**
	 * Reuses an existing dialog; dismissProgressView sets the field back to null, so a later call
	 * builds a new one.
	 */
	private void showProgressView() {

		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
		}

		mProgressDialog.show();

	}

	private void dismissProgressView() {

		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	@Override
	public void onClick(View v) {

		// The header, top, delete and gift buttons carry a UserInfo or ActivityInfo in their view
		// tag, which these cases cast.
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;

		case R.id.send_btn:
			send();
			break;

		case R.id.header_icon:
			UserInfoActivity.showUser(CommentsListView.this,
					(UserInfo) v.getTag());
			StatService.trackCustomKVEvent(CommentsListView.this, "piazza_userinfo", MtaEvent.getUserInfo());
			break;

		case R.id.top_btn:

			topActivity((ActivityInfo) v.getTag());
			break;

		case R.id.delete_btn:
			
			option((ActivityInfo) v.getTag());
			break;

		case R.id.gift_btn:
			gift((ActivityInfo) v.getTag());
			break;

		default:
			break;
		}

	}

	private void gift(ActivityInfo activityInfo) {
		
		GiftCenter.start(this, activityInfo.getOwner().getUserId());
	}

	private void option(ActivityInfo activityInfo) {
		
		Intent i = new Intent(this,ActivityOptions.class);
		i.putExtra("activity", activityInfo);
		startActivity(i);
	}

	/**
	 * The parameter hides the field: the post id comes from the clicked button's tag, not from the
	 * shown post.
	 */
	private void topActivity(ActivityInfo activity) {

		Bundle bundle = new Bundle();
		bundle.putString("activityid", activity.getActivityId());
		
		StatService.trackCustomKVEvent(this, "piazza_top", MtaEvent.getUserInfo());
		
		ConnectionManager.getInstance().requestAsync(
				"activity.do?topActivity", bundle,
				handler.obtainMessage(EVENT_TOP));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Example: tapping comment A sets hint and tag to A; tapping B switches both to B; tapping
		// B again clears them, so send posts a top-level comment.
		CommentInfo commentInfo = (CommentInfo) v.getTag();
		// clicking the same comment again cancels the reply
		if (textView.getTag() == null
				|| !Utils.isEqual(
						((CommentInfo) textView.getTag()).getCommentId(),
						commentInfo.getCommentId())) {

			textView.setHint(getString(R.string.hint_reply)
					+ commentInfo.getOwner().getNickName());
			textView.setTag(commentInfo);
		} else {
			textView.setHint(null);
			textView.setTag(null);
		}

	}

	@Override
	public void onBackPressed() {

		// Back first closes the expression panel; the screen only goes back when
		// closeExpressionView returns false.
		if (!mExpressionViewHelper.closeExpressionView()) {
			super.onBackPressed();
		}
	}

	private void send() {
		String content = textView.getText().toString();

		// Empty text sends nothing. A reply target adds its commentid, and field, hint and tag are
		// cleared at once, before the server answers.
		if (!TextUtils.isEmpty(content)) {
			Bundle bundle = new Bundle();
			bundle.putString("content", content);
			bundle.putString("activityid", activity.getActivityId());
			if (textView.getTag() != null) {
				bundle.putString("commentid",
						((CommentInfo) textView.getTag()).getCommentId());
			}
			
			StatService.trackCustomKVEvent(this, "piazza_comment", MtaEvent.getUserInfo());

			ConnectionManager.getInstance().requestAsync(
					"activity.do?addComment", bundle,
					handler.obtainMessage(EVENT_COMMENT));

			textView.setText(null);
			textView.setHint(null);
			textView.setTag(null);
		}
	}

}
