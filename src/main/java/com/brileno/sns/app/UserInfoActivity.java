/*
 * Shows another user's profile, opened through showUser with a serialized UserInfo extra. onCreate
 * binds the views, clears the unread flag for this relationship, shows a cancellable progress
 * dialog and starts a UserInfoLoader. When it answers, updateUserInfo fills the header, photo
 * strip, gift strip and the settings lists; a timeout or cancel closes the screen. Clicks go
 * through onClick. The like, unlike, blacklist and complaint calls post WHAT_ACTIONS to the
 * handler, which finishes the activity. The voice intro comes from Cache and plays on a
 * MediaPlayer that is released when playback completes or the activity is destroyed.
 */
package com.brileno.sns.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.ContentProvider;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.ScrollView;
import com.brileno.sns.app.editor.SettingsListView;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.UserInfoLoader;
import com.brileno.sns.app.http.bean.ActivityBean;
import com.brileno.sns.app.http.bean.PhotoArrayBean;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.http.bean.UserDetailBean;
import com.brileno.sns.app.http.bean.UserInfoBean;
import com.brileno.sns.app.http.bean.UserInterestBean;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener,
		MediaPlayer.OnCompletionListener,DialogInterface.OnCancelListener {
	/**
	 * Key for the serialized UserInfo extra; onCreate casts it back and uses it right away, so the
	 * activity needs the value that showUser puts here.
	 */
	private static final String EXTRA_USER = "user";

	/**
	 * What-codes for handler: WHAT_ACTIONS is the reply to like, unlike, blacklist and complaint
	 * calls, and WHAT_LOAD_SOUND carries the async voice download.
	 */
	private static final int WHAT_ACTIONS = 2;
	private static final int WHAT_LOAD_SOUND = 3;

	/**
	 * Created lazily in play and released and nulled in onCompletion and onDestroy, so null means
	 * no voice is playing.
	 */
	private MediaPlayer mPlayer;
	private UserInfo mUserInfo;
	private GiftsViewHelper mGiftsViewHelper;
	private IconsViewHelper mIconsViewHelper;

	private ScrollView rootView;

	private View iconsContainer;

	private View moreView;
	private View moreViewSpace;

	private TextView visitors;
	private TextView charm;

	private ImageView headView;

	private SettingsListView baseDetailSettings;
	private SettingsListView personalSettings;
	private SettingsListView detailSettings;
	private SettingsListView activitySettings;
	private SettingsListView shortnoteSettings;
	private SettingsListView addDetailSettings;

	/**
	 * Head picture URL from the loaded profile; null means the user has none, which shifts photo
	 * indexes in onClick.
	 */
	private String figure;
	private String soundUrl;
	/**
	 * Image URLs passed to ImageViewActivity, in order: the head picture first when present, then
	 * each photo URL as the server returned it.
	 */
	private List<String> mUrls = new ArrayList<String>();
	private UserInfoLoader mUserInfoLoader;
	private Dialog progressDialog;

	public static void showUser(Context context,UserInfo user){
		Intent intent = new Intent(context,UserInfoActivity.class);
		intent.putExtra(EXTRA_USER,user);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info);
		rootView = (ScrollView) findViewById(R.id.root_view);
		iconsContainer = findViewById(R.id.icon_container);
		mIconsViewHelper = new IconsViewHelper(iconsContainer,rootView,mBitmapCleaner);
		mGiftsViewHelper = new GiftsViewHelper(this,findViewById(R.id.gift_settings),mBitmapCleaner);
		personalSettings = (SettingsListView) findViewById(R.id.personal_settings);
		activitySettings = (SettingsListView) findViewById(R.id.activity_settings);
		shortnoteSettings = (SettingsListView) findViewById(R.id.shortnote_settings);
		baseDetailSettings = (SettingsListView) findViewById(R.id.base_detail_settings);
		detailSettings = (SettingsListView) findViewById(R.id.detail_settings);
		addDetailSettings = (SettingsListView) findViewById(R.id.additional_detail_settings);
		visitors = (TextView) findViewById(R.id.visitors_count);
		charm = (TextView) findViewById(R.id.charm_value);
		moreView = findViewById(R.id.more_settings);
		moreViewSpace = findViewById(R.id.more_settings_space);

		LinearLayout info = (LinearLayout) findViewById(R.id.userinfo);
		info.setGravity(Gravity.CENTER);
		headView = (ImageView) findViewById(R.id.center_icon);

		// The like tab reads "like" or "unlike" depending on whether the current user already
		// follows this one.
		mUserInfo = (UserInfo) getIntent().getSerializableExtra(EXTRA_USER);
		((TextView) findViewById(R.id.user_name)).setText(mUserInfo
				.getNickName());
		if (!mUserInfo.isFriend(UserInfoSettings.TYPE_FRIEND_I_ATTENTION)) {
			((TextView) findViewById(R.id.tab_friend_title))
					.setText(R.string.btn_like);
		} else {
			((TextView) findViewById(R.id.tab_friend_title)).setText(R.string.btn_unlike);
		}
		// Cancelling the dialog runs onCancel, which stops the loader if it has not finished.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
		// Runs before the load, so the unread flag is cleared even when the load fails.
		markAsRead();
		mUserInfoLoader = new UserInfoLoader(mUserInfo.getUserId(),false) {
			@Override
			public void onUserInfoLoaded(UserInfoBean userInfo) {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				// userInfo may be null; updateUserInfo then disables the action buttons instead of
				// closing the screen.
				updateUserInfo(userInfo);
			}

			@Override
			public void onTimeout() {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				finish();
			}

			@Override
			public void onCancelled() {
				if(progressDialog.isShowing()){
					progressDialog.dismiss();
				}
				finish();
			}

		};
		mUserInfoLoader.load();
	}

	/**
	 * Sets relationship_new to 0 on the row whose owner is the signed-in OpenID and whose user is
	 * this profile. It then broadcasts FRIENDS_CHANGED so friend lists refresh.
	 */
	private void markAsRead(){
		ContentValues values = new ContentValues();
		values.put("relationship_new",0);
		ContentProvider.getInstance().update("relationship",values,"relationship_ownerid=? and relationship_userid=?",
				new String[]{TencentManager.getInstance().getOpenID(),mUserInfo.getUserId()});
		sendBroadcast(new Intent("com.brileno.sns.app.FRIENDS_CHANGED"));
	}

	/**
	 * Fills the screen from the loader result. A null base bean still lets the detail, photo and
	 * gift parts fill, with a photo count of 0 and a null gift owner id. A null result only
	 * disables the action tabs and the blacklist button.
	 */
	private void updateUserInfo(UserInfoBean ret) {
		if (null != ret) {
			UserBean userInfo = ret.getBaseInfo();
			if (null != userInfo) {
				// getStatus is boxed, so the null check avoids an unboxing failure; status -3
				// shows a blocking dialog but filling the view still continues.
				if (null != userInfo.getStatus() && userInfo.getStatus() == -3){
					showErrorStatus();
				}
				visitors.setText(String.valueOf(userInfo.getVisitors()));
				charm.setText(String.valueOf(userInfo.getCharm()));
				String name = userInfo.getNickName();
				String province = userInfo.getProvince();
				String city = userInfo.getCity();
				mIconsViewHelper.updateBaseInfo(name,
						new String[] { province, city }, userInfo.getAge(),
						userInfo.isVip(), userInfo.isCert());

				// Replaces the profile passed in the intent with the fresh server data. Later
				// actions use this new object, and a true return from commit is broadcast as a
				// friends change.
				mUserInfo = new UserInfo(userInfo);
				if (mUserInfo.commit(false)) {
					sendBroadcast(new Intent("com.brileno.sns.app.FRIENDS_CHANGED"));
				}

				figure = userInfo.getFigureUrl();
				if (null != figure) {
					// Adding the head picture first makes it index 0 for viewImage and the center
					// icon.
					mUrls.add(figure);
					setIcon(figure);
				}else{
					headView.setImageResource(R.drawable.zhaopian_da_3);
				}
			}else{
				headView.setImageResource(R.drawable.zhaopian_da_3);
			}
			UserDetailBean userDetailBean = ret.getDetailInfo();
			if (null != userDetailBean) {

				soundUrl = userDetailBean.getSound();

				// A null or empty voice URL hides the voice icon, so onClick never sees the empty
				// case.
				if (TextUtils.isEmpty(soundUrl)) {
					findViewById(R.id.yuyin_icon).setVisibility(View.GONE);
				}
			}else{
				findViewById(R.id.yuyin_icon).setVisibility(View.GONE);
			}
			UserInterestBean userInterestBean = ret.getInterestInfo();
			ActivityBean activity = ret.getActivities();
			// Each list gets the same four beans, any of which may be null, and picks its own rows
			// from them.
			personalSettings.setDetail(userInfo, userDetailBean,
					userInterestBean,activity);
			activitySettings.setDetail(userInfo, userDetailBean,
					userInterestBean,activity);
			if(activitySettings.getChildCount()>0){
				// The first row of the activity list opens the full ActivitiesList for this
				// profile.
				activitySettings.getChildAt(0).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ActivitiesList.viewActivities(UserInfoActivity.this, mUserInfo);
					}
				});
			}
			shortnoteSettings.setDetail(userInfo, userDetailBean,
					userInterestBean, activity);
			detailSettings.setDetail(userInfo, userDetailBean,
					userInterestBean,activity);
			baseDetailSettings.setDetail(userInfo, userDetailBean,
					userInterestBean,activity);
			addDetailSettings.setDetail(userInfo, userDetailBean,
					userInterestBean,activity);
			// Extra detail rows stay hidden behind the more button, which reveals them in onClick;
			// with no rows the button is hidden too.
			if(detailSettings.getChildCount() > 0 || addDetailSettings.getChildCount() > 0){
				moreView.setVisibility(View.VISIBLE);
				moreViewSpace.setVisibility(View.VISIBLE);
				detailSettings.setVisibility(View.GONE);
				addDetailSettings.setVisibility(View.GONE);
			}else{
				moreView.setVisibility(View.GONE);
				moreViewSpace.setVisibility(View.GONE);
			}
			PhotoArrayBean.PhotoBean[] photos = null;
			PhotoArrayBean mPhotoArrayBean = ret.getPhotos();
			if(mPhotoArrayBean != null){ 
				photos = mPhotoArrayBean.getPhotos();
				if (null != photos) {
					for (PhotoArrayBean.PhotoBean photo : photos) {
						mUrls.add(photo.getPhotoUrl());
					}
				}
			}
			// photos stays null when the response has no photo array.
			mIconsViewHelper.loadIcons(photos,userInfo != null ? userInfo.getPhotoCount() : 0);
			mGiftsViewHelper.loadGiftIcons(ret.getGifts(),userInfo != null ? userInfo.getUserId() : null);
			rootView.setVisibility(View.VISIBLE);
			// The tip shows only on the first visit; the flag is then stored as false.
			if(SystemSettings.getBooleanSetting("tip_userinfo",true)){
				TipActivity.showTip(this, R.drawable.ydbj);
				SystemSettings.putSetting("tip_userinfo", false);
			}
		}else{
			findViewById(R.id.tab_chat).setEnabled(false);
			findViewById(R.id.tab_friend).setEnabled(false);
			findViewById(R.id.tab_qq).setEnabled(false);
			findViewById(R.id.tab_gift).setEnabled(false);
			findViewById(R.id.btn_blacklist).setEnabled(false);
		}
	}

	/**
	 * Non-cancellable alert whose only button closes both the dialog and the screen.
	 */
	private void showErrorStatus(){
		new AlertDialog.Builder(this).setTitle(R.string.dialog_user_status)
		.setMessage(R.string.dialog_message_user_status).setCancelable(false).setNeutralButton(android.R.string.ok,new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		}).create().show();
	}

	/**
	 * Shows a loading placeholder, then fetches the small version of the head URL. The same bytes
	 * give the decoded head bitmap and a blurred page background, and both bitmaps are registered
	 * with mBitmapCleaner.
	 */
	private void setIcon(String figure) {
		if (null != figure) {
			headView.setImageResource(R.drawable.zhaopian_jiazai);
			new IconLoader(BitmapUtils.getSmallIconByBig(figure)) {

				@Override
				public void onLoaded(byte[] result) {
					if (null != result) {
						Bitmap bitmap = BitmapUtils.decodeByteArray(result, BitmapUtils.HEAD_ICON_SIZE, -1);
						if (null != bitmap) {
							mBitmapCleaner.loopBitmap(bitmap);
							headView.setImageBitmap(bitmap);
						}
						Bitmap b = BitmapUtils.blurImage(UserInfoActivity.this, result);
						if (null != b) {
							mBitmapCleaner.loopBitmap(b);
							rootView.setBackgroundDrawable(new BitmapDrawable(getResources(), b));
						}
					}
				}

			}.load();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.icon_btn:{
			// The tag index is compared with the server photo count; a larger index asks the user,
			// by message, to upload pictures.
			int index = (Integer)v.getTag();
			if(index > mUserInfo.getPhotoCount()){
				LianaiApp.getInstance().sendMsg(this,mUserInfo.getUserId(),getString(R.string.message_involve_upload_image));
			}else{
				// Without a head picture mUrls starts with the photos. With photo count 3 and no
				// figure, tag 2 becomes 1 and opens the second photo; with a figure, tag 2 opens
				// mUrls[2], also the second photo.
				if(null == figure){
					index--;
				}
				viewImage(index);
			}
			break;
		}
		case R.id.yuyin_icon:
			if (null != soundUrl) {
				playSound();
			}
			break;
		case R.id.center_icon_btn:
			if (null == figure) {
				LianaiApp.getInstance().sendMsg(this,mUserInfo.getUserId(),getString(R.string.message_involve_upload_image));
			}else{
				viewImage(0);
			}
			break;
		case R.id.btn_blacklist:
			StatService.trackCustomKVEvent(this, "userinfo_compliant_blacklist",
					MtaEvent.getUserInfo());
			// The view id serves as the request code, and onActivityResult matches it.
			startActivityForResult(new Intent(this,
					BlackListOrComplaint.class), v.getId());
			break;
		case R.id.more_settings:
			moreView.setVisibility(View.GONE);
			moreViewSpace.setVisibility(View.GONE);
			detailSettings.setVisibility(View.VISIBLE);
			addDetailSettings.setVisibility(View.VISIBLE);
			break;
		case R.id.tab_chat:
			StatService.trackCustomKVEvent(this, "userinfo_chat",
					MtaEvent.getUserInfo());
			// Chat opens only when the signed-in user's own profile passes validUserInfo, and this
			// screen closes behind it.
			if(UserInfoSettings.validUserInfo(this)){
				goToChatActivity();
				finish();
			}
			break;
		case R.id.tab_friend:
			unlikeOrLike();
			break;
		case R.id.tab_gift:
			GiftCenter.start(this,mUserInfo.getUserId());
			break;
		case R.id.tab_qq:
			startActivity(new Intent(this,QQServiceBuyActivity.class));
			break;
		}
	}

	private void viewImage(int index){
		// An index past the last URL shows the VIP prompt instead. With a figure and 2 returned
		// photos, mUrls has 3 entries, so index 3 gives the prompt.
		if(index > mUrls.size() - 1){
			BillingUtils.promptVipDialog(this, R.string.notify_vip_images_limited);
		}else{
			StatService.trackCustomKVEvent(this, "userinfo_view_image",
					MtaEvent.getUserInfo());
			Intent intent = new Intent(this, ImageViewActivity.class);
			intent.putExtra("images", mUrls
					.toArray(new String[0]));
			intent.putExtra("index", index);
			startActivity(intent);
		}
	}

	private void playSound() {
		// A cache hit plays at once; a miss downloads in the background and arrives at handler as
		// WHAT_LOAD_SOUND.
		byte[] bytes = Cache.load(soundUrl);
		if (null != bytes) {
			play(bytes);
		} else {
			Cache.load(soundUrl, handler.obtainMessage(WHAT_LOAD_SOUND));
		}
	}

	/**
	 * Handler created with the activity; msg.obj is cast to AsyncResult before the what-code is
	 * checked.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			AsyncResult async = (AsyncResult) msg.obj;
			switch (msg.what) {
			case WHAT_LOAD_SOUND:
				// A failed or empty download is dropped without notice.
				if (null != async.exception || null == async.result)
					break;
				play((byte[]) async.result);
				break;
			case WHAT_ACTIONS:
				// Each action reply closes the profile, whatever its result.
				finish();
				break;
			}
		};
	};

	/**
	 * Ignores the request while audio is playing. Otherwise it writes the bytes to a cache sound
	 * file, plays it with this activity as the completion listener, and switches the voice icon.
	 */
	private void play(byte[] result) {
		if (null == mPlayer) {
			mPlayer = new MediaPlayer();
		}
		if (!mPlayer.isPlaying()) {
			Utils.playSound(mPlayer,
					Utils.restoreCacheSoundFile(this, result), this);
			updatePlaying();
		}
	}

	private void unlikeOrLike() {
		// Follows when not yet following, and logs the stat event only when attention returns
		// true; otherwise unfollows.
		if (!mUserInfo.isFriend(UserInfoSettings.TYPE_FRIEND_I_ATTENTION)) {
			if (LianaiApp.getInstance().attention(UserInfoActivity.this, mUserInfo,
					handler.obtainMessage(WHAT_ACTIONS))) {
				StatService.trackCustomKVEvent(this, "userinfo_like",
						MtaEvent.getUserInfo());
			}
		} else {
			LianaiApp.getInstance().disattention(mUserInfo.getUserId(), handler.obtainMessage(WHAT_ACTIONS));
		}
	}
	

	private void goToChatActivity() {
		Intent intent = new Intent(this, ChatActivity.class);
		intent.putExtra("user", mUserInfo);
		startActivity(intent);
	}

	private void addToBlackList() {
		// Asks for confirmation first; the server call runs only if the user confirms.
		new ConfirmDialog(UserInfoActivity.this, 0,
				R.string.confrim_add_blacklist,
				new ConfirmDialog.ConfirmListener() {

					@Override
					public void onResultSet(int actionType, boolean isconfirmed) {
						if (isconfirmed) {
							LianaiApp.getInstance().addBlackList(mUserInfo.getUserId(), handler.obtainMessage(WHAT_ACTIONS));
						}
					}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK, such as a back press, are ignored.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case R.id.btn_blacklist:
				// A missing operation extra becomes -1, which onOperation ignores.
				onOperation(data.getIntExtra("operation",
						-1));
				break;

			default:
				break;
			}
		}
	}

	/**
	 * OPERATION_BLACKLIST goes through the confirm dialog; any other value except -1 is sent as
	 * the complaint type.
	 */
	private void onOperation(int operation) {
		if (operation != -1) {
			if (operation == BlackListOrComplaint.OPERATION_BLACKLIST) {
				/*
				 * add to black list
				 */
				addToBlackList();
			} else {
				/*
				 * complaints
				 */
				complaint(operation);
			}

		}
	}

	private void complaint(int operation) {
		LianaiApp.getInstance().complaint(mUserInfo.getUserId(), operation, handler.obtainMessage(WHAT_ACTIONS));
	}

	/* (non-Javadoc)
	 * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// The player is released and nulled so the next play builds a fresh one; updatePlaying
		// then restores the play icon.
		mPlayer.stop();
		mPlayer.release();
		mPlayer = null;
		updatePlaying();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops and releases any live player so audio does not outlive the screen.
		if(mPlayer != null){
			if(mPlayer.isPlaying()){
				mPlayer.stop();
			}
			mPlayer.release();
			mPlayer = null;
		}
	}

	/**
	 * Shows the animated icon while mPlayer exists and is playing, otherwise the static play
	 * button.
	 */
	private void updatePlaying(){
		ImageView icon = (ImageView)findViewById(R.id.yuyin_icon);
		if(null != mPlayer && mPlayer.isPlaying()){
			icon.setImageResource(R.anim.sound_playing_anim);
		}else{
			icon.setImageResource(R.drawable.btn_play_sound);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancels the loader only while it is still running.
		if(null != mUserInfoLoader && !mUserInfoLoader.isFinish()){
			mUserInfoLoader.cancel();
		}
	}

}
