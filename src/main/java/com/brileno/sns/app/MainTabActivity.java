/*
 * Hosts the main screen: a RadioGroup of five buttons drives a TabHost whose tabs each run their
 * own activity. An incoming intent picks the checked button, which switches the tab through
 * onCheckedChanged. The intent may also leave a friend-list type or a one-shot request path for
 * the tab activities to read. Tab icons switch to a "new" drawable based on counters in LianaiApp,
 * MessageInfo and UserInfo, and broadcasts repaint them. One Handler receives the location fix,
 * the TencentManager session state, the back-press timer and the delayed upgrade check.
 */
package com.brileno.sns.app;

import android.annotation.SuppressLint;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.Toast;

import com.brileno.sns.app.data.MessageInfo;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.UpgradeTask;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

@SuppressLint("HandlerLeak")
public class MainTabActivity extends TabActivity implements
		RadioGroup.OnCheckedChangeListener {

	public static final String ACTION_FRIEND_LIST_ATTI = "com.brileno.sns.app.FRIEND_ATTI";
	public static final String ACTION_FRIEND_LIST_BOTHATT = "com.brileno.sns.app.FRIEND_BOTHATT";
	public static final String ACTION_CHAT_LIST = "com.brileno.sns.app.CHAT";
	public static final String ACTION_SETTINGS = "com.brileno.sns.app.SETTINGS";
	public static final String ACTION_PIAZZA_ALL = "com.brileno.sns.app.PIAZZA_ALL";
	public static final String ACTION_MYCOMMENT = "com.brileno.sns.app.MYCOMMENT";

	private static final long TIMEOUT_BACK_PRESSED = 1000L;
	private static final int WHAT_BACK_PRESSED = 1;
	private static final int WHAT_GSP_RESULT = 2;
	private static final int WHAT_TENCENT_STATE = 3;

	public static final String TAB_TAG_RECOMMEND = "tab_recommend";
	public static final String TAB_TAG_PIAZZA = "tab_piazza";
	public static final String TAB_TAG_FRIENDS = "tab_friends";
	public static final String TAB_TAG_CHAT = "tab_chat";
	public static final String TAB_TAG_SETTING = "tab_setting";

	private RadioGroup mainTab;
	private TabHost mTabHost;
	private Intent mRecommendIntent;
	private Intent mPiazzaIntent;
	private Intent mFriendsIntent;
	private Intent mChatIntent;
	private Intent mSettingIntent;
	private GpsLocation mGpsLocation;
	/**
	 * Request path set by handleIntent and handed out once by loadUpdateAction.
	 */
	private String newActivityAction;

	/**
	 * Friend-list type chosen by the last friend intent. It stays 0 until an intent sets an
	 * AppConstants value, and markAllAsSeen also reads it.
	 */
	public int mFriendsType = 0; // default

	/**
	 * Returns the pending path and clears it, so a second call returns null until a new MYCOMMENT
	 * or PIAZZA_ALL intent arrives.
	 */
	public String loadUpdateAction() {
		String str = null;
		if (newActivityAction != null) {
			str = newActivityAction;
			newActivityAction = null;
		}
		return str;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The intent is limited to this package, so only a service of this app can match the
		// action.
		startService(new Intent("com.brileno.sns.app.START_SYNC").setPackage(getPackageName()));
		// Session changes arrive as WHAT_TENCENT_STATE; onDestroy removes the registration.
		TencentManager.getInstance().registerForTencentState(handler,
				WHAT_TENCENT_STATE, null);

		setContentView(R.layout.activity_main);// 加载布局
		this.mainTab = (RadioGroup) this.findViewById(R.id.main_tab);
		this.mainTab.setOnCheckedChangeListener(this);
		// The tabs must exist before handleIntent checks a button, because onCheckedChanged then
		// switches mTabHost by tag.
		prepareIntent();
		setupIntent();
		handleIntent(getIntent());

		updateTabIcons();

		// The result arrives as WHAT_GSP_RESULT, with an AsyncResult whose result is a Location.
		mGpsLocation = new GpsLocation(this, handler
				.obtainMessage(WHAT_GSP_RESULT));
		mGpsLocation.execute();
		checkVersion();

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brileno.sns.app.FRIENDS_CHANGED");
		filter.addAction("com.brileno.sns.app.NITFY_NEW_VISIT");
		filter.addAction("com.brileno.sns.app.NEWS_CHANGED");
		// Unregistered in onDestroy; each of the three actions repaints one tab icon.
		registerReceiver(markerListener, filter);
	}

	private void updateTabIcons() {
		markSetting();
		markMessage();
		markFriend();
	}

	/**
	 * Stores latitude and longitude under those keys, then asks ConnectionManager to push the
	 * location.
	 */
	protected void onLocationGot(Location result) {
		SystemSettings.putSetting("latitude", result
				.getLatitude());
		SystemSettings.putSetting("longitude", result
				.getLongitude());

		// and then update the location in the server...
		ConnectionManager.getInstance().updateLocation();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// Only the two friend actions change mFriendsType, and only MYCOMMENT and PIAZZA_ALL set a
		// pending path. Any other action, or none, changes neither before setTab runs.
		if (ACTION_FRIEND_LIST_ATTI.equals(intent.getAction())) {
			mFriendsType = AppConstants.TYPE_FRIEND_ATTENTION_I;
		} else if (ACTION_FRIEND_LIST_BOTHATT.equals(intent.getAction())) {
			mFriendsType = AppConstants.TYPE_FRIEND_BOTH_ATTENTION;
		} else if (ACTION_MYCOMMENT.equals(intent.getAction())) {
			newActivityAction = "activity.do?getMyCommentIList";
		} else if (ACTION_PIAZZA_ALL.equals(intent.getAction())) {
			newActivityAction = "activity.do?type=1";
		}

		setTab(intent);
	}

	/**
	 * Checking a RadioButton fires onCheckedChanged, and that is what changes the tab. An unknown
	 * or null action makes every equals call false, so it falls back to the recommend button.
	 */
	private void setTab(Intent intent) {
		if (!(ACTION_FRIEND_LIST_ATTI.equals(intent.getAction()) || ACTION_FRIEND_LIST_BOTHATT
				.equals(intent.getAction()))) {
			if (ACTION_CHAT_LIST.equals(intent.getAction())) {
				((RadioButton) findViewById(R.id.btn_chat)).setChecked(true);
			} else if (ACTION_SETTINGS.equals(intent.getAction())) {
				((RadioButton) findViewById(R.id.btn_setting)).setChecked(true);
			} else if (ACTION_MYCOMMENT.equals(intent.getAction())
					|| ACTION_PIAZZA_ALL.equals(intent.getAction())) {
				((RadioButton) findViewById(R.id.btn_piazza)).setChecked(true);
			} else {
				((RadioButton) findViewById(R.id.btn_recommend)).setChecked(true);
			}
		} else {
			((RadioButton) findViewById(R.id.btn_friend)).setChecked(true);
		}
	}

	/**
	 * 准备各个Tab内的Activity的Intent
	 */
	private void prepareIntent() {
		mRecommendIntent = new Intent(this, RecommendActivity.class);
		mPiazzaIntent = new Intent(this, Piazza.class);
		mFriendsIntent = new Intent(this, FriendListActivity.class);
		mChatIntent = new Intent(this, ConversationActivity.class);
		mSettingIntent = new Intent(this, SettingsActivity.class);
	}

	private void setupIntent() {
		mTabHost = this.getTabHost();
		final TabHost localTabHost = this.mTabHost;

		localTabHost.addTab(buildTabSpec(TAB_TAG_RECOMMEND,
				R.string.tab_filter, R.drawable.biao_shaixuan, mRecommendIntent));

		localTabHost.addTab(buildTabSpec(TAB_TAG_PIAZZA, R.string.tab_piazza,
				R.drawable.biao_tuijian, mPiazzaIntent));

		localTabHost.addTab(buildTabSpec(TAB_TAG_FRIENDS,
				R.string.tab_friends, R.drawable.biao_haoyou, mFriendsIntent));

		localTabHost.addTab(buildTabSpec(TAB_TAG_CHAT, R.string.tab_chat,
				R.drawable.biao_liaotian, mChatIntent));

		localTabHost.addTab(buildTabSpec(TAB_TAG_SETTING, R.string.tab_settings,
				R.drawable.biao_shezhi, mSettingIntent));
	}

	private TabHost.TabSpec buildTabSpec(String tag, int resLabel, int resIcon,
			final Intent content) {
		// Each tab gets its tag, a label and icon from resources, and the intent of the activity
		// it hosts.
		return this.mTabHost
				.newTabSpec(tag)
				.setIndicator(getString(resLabel),
						getResources().getDrawable(resIcon))
				.setContent(content);
	}

	private void markAllAsSeen() {
		// Broadcasts only when markAllSeen returns true; markerListener receives that broadcast
		// and repaints the friend icon.
		if (UserInfo.markAllSeen(mFriendsType)) {
			Intent intent = new Intent("com.brileno.sns.app.FRIENDS_CHANGED");
			sendBroadcast(intent);
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		// Read before switching, so it names the tab being left. Leaving the friends tab for any
		// other button marks its entries as seen.
		String current = mTabHost.getCurrentTabTag();

		if (TAB_TAG_FRIENDS.equals(current) && checkedId != R.id.btn_friend) {
			markAllAsSeen();
		}

		switch (checkedId) {
		case R.id.btn_recommend:
			mTabHost.setCurrentTabByTag(TAB_TAG_RECOMMEND);
			break;

		case R.id.btn_piazza:
			mTabHost.setCurrentTabByTag(TAB_TAG_PIAZZA);
			// Entering the piazza tab is logged to StatService with the properties from
			// MtaEvent.getUserInfo.
			StatService.trackCustomKVEvent(this, MtaEvent.EVENT_PIAZZA_ENTER,
					MtaEvent.getUserInfo());
			break;

		case R.id.btn_friend:
			mTabHost.setCurrentTabByTag(TAB_TAG_FRIENDS);
			break;

		case R.id.btn_chat:
			mTabHost.setCurrentTabByTag(TAB_TAG_CHAT);
			break;

		case R.id.btn_setting:
			mTabHost.setCurrentTabByTag(TAB_TAG_SETTING);
			break;

		default:
			break;
		}
	}

	private void markSetting() {
		RadioButton rb = (RadioButton) findViewById(R.id.btn_setting);

		int res = R.drawable.bg_tab_setting;

		// Each mark method puts the plain or the "new" drawable on top of its button, chosen by
		// one flag or counter.
		if (LianaiApp.getInstance().isHasNewVisit()) {
			res = R.drawable.bg_tab_setting_new_red;
		}

		rb.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
	}

	private void markMessage() {
		RadioButton rb = (RadioButton) findViewById(R.id.btn_chat);

		int res = R.drawable.bg_tab_chat;

		if (MessageInfo.getNewMsgCount() > 0) {
			res = R.drawable.bg_tab_chat_new;
		}

		rb.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
	}

	private void markFriend() {
		RadioButton rb = (RadioButton) findViewById(R.id.btn_friend);

		int res = R.drawable.bg_tab_friend;

		// Passes -1 as it stands; any count above zero shows the new-friend drawable.
		if (UserInfo.getNewFriendsCount(-1) > 0) {
			res = R.drawable.bg_tab_friend_new;
		}

		rb.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_GSP_RESULT:
				AsyncResult ar = (AsyncResult) msg.obj;
				// A failed or empty fix is ignored, and the stored coordinates stay unchanged.
				if (ar.exception == null && ar.result != null) {
					onLocationGot((Location) ar.result);
				}
				break;

			case WHAT_TENCENT_STATE:
				// When a state change leaves no valid session, the user is sent to Welcome and
				// this screen closes.
				if (!TencentManager.getInstance().isSessionValid()) {
					startActivity(new Intent(MainTabActivity.this,
							Welcome.class));
					finish();
				}
				break;
			}
		}
	};

	private BroadcastReceiver markerListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.brileno.sns.app.FRIENDS_CHANGED".equals(intent
					.getAction())) {
				markFriend();
			} else if ("com.brileno.sns.app.NEWS_CHANGED"
					.equals(intent.getAction())) {
				markMessage();
			} else if ("com.brileno.sns.app.NITFY_NEW_VISIT".equals(intent
					.getAction())) {
				markSetting();
			}
		}
	};

	@Override
	public void onBackPressed() {
		// WHAT_BACK_PRESSED has no case in the handler and only marks a 1000 ms window. A second
		// press while that message is pending exits. Otherwise the toast shows and the window
		// restarts. For example, presses 400 ms apart exit, while presses 1500 ms apart only show
		// the toast twice.
		if (handler.hasMessages(WHAT_BACK_PRESSED)) {
			super.onBackPressed();
		} else {
			Utils.toast(this, R.string.toast_press_again, Toast.LENGTH_SHORT);

			handler.removeMessages(WHAT_BACK_PRESSED);
			handler.sendEmptyMessageDelayed(WHAT_BACK_PRESSED,
					TIMEOUT_BACK_PRESSED);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Releases the location request, the receiver and the session listener set up in onCreate,
		// then logs the exit event.
		mGpsLocation.cancel();
		unregisterReceiver(markerListener);
		TencentManager.getInstance().unregisterForTencentState(handler);
		StatService.trackCustomKVEvent(this, MtaEvent.EVENT_SYSTEM_EXIT,
				MtaEvent.getUserInfo());
	}

	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Applies to every start from this activity, including the redirect to Welcome.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
	}
	
	private void checkVersion() {
		// check for upgrades after a short delay
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				new UpgradeTask(MainTabActivity.this).check();
			}}, 5000);
		
	}
}
