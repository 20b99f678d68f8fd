/*
 * Builds the user's own profile settings screen and keeps it in step with locally stored user
 * info. onCreate binds the views, creates the icon and gift helpers and registers a receiver for
 * three app broadcasts; onDestroy unregisters it. Each onResume, and each user-info-changed
 * broadcast, runs update(), which refreshes the base info, the five settings lists, the head icon
 * with its blurred background, the gifts and the counters. Back presses and most screen launches
 * go through the parent activity, so this screen runs embedded in a host activity.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.ScrollView;
import com.brileno.sns.app.editor.SettingsListView;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.mgr.SyncManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.tencent.stat.StatService;

public class SettingsActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only delivers while the activity
	 * exists. Each action maps to one refresh: a full update, the upload tip, or the new-visit
	 * marker.
	 */
	private BroadcastReceiver settingsListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if ("com.brileno.sns.app.USERINFO_CHANGED".equals(intent.getAction())) {
				update();
			} else if ("com.brileno.sns.app.IMAGE_UPLOADED".equals(intent
					.getAction())) {
				showTip();
			} else if ("com.brileno.sns.app.NITFY_NEW_VISIT".equals(intent
					.getAction())) {
				markVisit();
			}
		}

	};

	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	private ScrollView rootView;
	private SettingsListView personalSettings;
	private SettingsListView shortnoteSettings;
	private SettingsListView detailSettings;
	private SettingsListView addDetailSettings;
	private SettingsListView baseDetailSettings;
	private IconsViewHelper mIconsViewHelper;
	private GiftsViewHelper mGiftsViewHelper;

	private TextView visitorsView;

	private TextView charmView;

	private ImageView headView;
	private View iconsContainer;
	private TextView signView;

	/**
	 * Reads the current user's fields and hands them to the icons helper, with province and city
	 * packed into one array. A missing age shows as 0 and missing VIP or certification flags as
	 * false.
	 */
	protected void updateBaseInfo() {
		String nickname = UserInfoSettings
				.getCurrentUserInfo("nickname");
		String province = UserInfoSettings
				.getCurrentUserInfo("province");
		String city = UserInfoSettings
				.getCurrentUserInfo("city");
		int age = UserInfoSettings.getIntInfoForCurrentUser(
				"age", 0);
		boolean isCert = UserInfoSettings.getBooleanInfoForCurrentUser(
				"isCert", false);
		boolean isVip = UserInfoSettings.getBooleanInfoForCurrentUser(
				"isVip", false);
		mIconsViewHelper.updateBaseInfo(nickname, new String[] { province,
				city }, age, isVip, isCert);
	}

	/**
	 * Shows the new-visit marker only while the app-wide flag says a visit is unseen, and hides it
	 * otherwise.
	 */
	protected void markVisit() {
		View newMark = findViewById(R.id.new_marker);
		LianaiApp app = LianaiApp.getInstance();
		if (app.isHasNewVisit()) {
			newMark.setVisibility(View.VISIBLE);
		} else {
			newMark.setVisibility(View.GONE);
		}
	}

	/**
	 * The tip is shown at once and hidden by a delayed task 15000 ms (15 seconds) later. The
	 * Handler is created on the UI thread, so the task runs there.
	 */
	protected void showTip() {
		final View tip = findViewById(R.id.tip);
		tip.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			public void run() {
				tip.setVisibility(View.GONE);
			}
		}, 15000);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		rootView = (ScrollView) findViewById(R.id.root_view);
		personalSettings = (SettingsListView) findViewById(R.id.personal_settings);
		shortnoteSettings = (SettingsListView) findViewById(R.id.shortnote_settings);
		detailSettings = (SettingsListView) findViewById(R.id.detail_settings);
		addDetailSettings = (SettingsListView) findViewById(R.id.additional_detail_settings);
		baseDetailSettings = (SettingsListView) findViewById(R.id.base_detail_settings);
		visitorsView = (TextView) findViewById(R.id.visitors_count);
		charmView = (TextView) findViewById(R.id.charm_value);
		iconsContainer = findViewById(R.id.icon_container);

		// Both helpers share mBitmapCleaner with the head-icon loader, so all bitmaps this screen
		// decodes are handed to the same object.
		mIconsViewHelper = new IconsViewHelper(iconsContainer, rootView,
				mBitmapCleaner);
		mGiftsViewHelper = new GiftsViewHelper(getParent(),
				findViewById(R.id.gift_settings), mBitmapCleaner);
		signView = (TextView) findViewById(R.id.sign_view);
		headView = (ImageView) findViewById(R.id.center_icon);
		findViewById(R.id.wenhao_view).setVisibility(View.VISIBLE);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.brileno.sns.app.USERINFO_CHANGED");
		filter.addAction("com.brileno.sns.app.IMAGE_UPLOADED");
		filter.addAction("com.brileno.sns.app.NITFY_NEW_VISIT");

		registerReceiver(settingsListener, filter);
		// The setting defaults to true and is written as false right after the tip is shown, so
		// the guide appears only on the first visit.
		if (SystemSettings
				.getBooleanSetting("tip_settings", true)) {
			TipActivity.showTip(getParent(), R.drawable.ydbj);
			SystemSettings.putSetting("tip_settings", false);
		}
	}

	/**
	 * Resets the head image to the default picture first, so a user with no stored figure URL
	 * keeps it, since loadIcon returns at once on null.
	 */
	protected void reloadIcons() {
		headView.setImageResource(R.drawable.zhaopian_da_1);
		String url = UserInfoSettings.getCurrentUserInfo("figureurl");
		loadIcon(url);
		mIconsViewHelper.loadIcons();
	}

	/**
	 * Shows a loading image, then fetches the small variant of the given URL. On success the bytes
	 * are used twice: decoded at HEAD_ICON_SIZE for the head view, and blurred into the scroll
	 * view's background. Either bitmap is skipped if it decodes to null, leaving the previous
	 * image in place.
	 */
	protected void loadIcon(String icon) {
		if (icon == null) {
			return;
		}
		headView.setImageResource(R.drawable.zhaopian_jiazai);
		new IconLoader(BitmapUtils.getSmallIconByBig(icon)) {

			@Override
			public void onLoaded(byte[] icon) {
				if (icon != null) {
					Bitmap mainBitmap = BitmapUtils.decodeByteArray(icon, BitmapUtils.HEAD_ICON_SIZE,
							-1);
					if (mainBitmap != null) {
						mBitmapCleaner.loopBitmap(mainBitmap);
						headView.setImageBitmap(mainBitmap);
					}
					Bitmap bitmap = BitmapUtils.blurImage(SettingsActivity.this,
							icon);
					if (bitmap != null) {
						mBitmapCleaner.loopBitmap(bitmap);
						rootView.setBackgroundDrawable(new BitmapDrawable(
								getResources(), bitmap));
					}
				}
			}

		}.load();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.icon_btn:
			// The clicked image button carries its slot index as an Integer tag; the center head
			// button always uses slot 0.
			startImageSelect((Integer) v.getTag());
			break;
		case R.id.yuyin_icon:
			startSounder();
			break;
		case R.id.center_icon_btn:
			startImageSelect(0);
			break;
		case R.id.vip_btn:
			getParent().startActivity(new Intent(this, BillingList.class));
			break;
		case R.id.system_settings:
			getParent().startActivity(
					new Intent(this, SystemSettingsActivity.class));
			break;
		case R.id.action_sign:
			LianaiApp.getInstance().sign();
			break;
		case R.id.visitors_layout:
			getParent().startActivity(new Intent(this, Visitors.class));
			break;
		case R.id.charm_layout:
			SignHelpDialog signDialog = new SignHelpDialog(this);
			signDialog.show();
			break;
		}
	}

	/**
	 * Slot 0 is logged as a head-icon event and any other slot as a gallery-image event before the
	 * image selector starts with that index. Unlike most targets in onClick, it is started from
	 * this activity, not the parent.
	 */
	private void startImageSelect(int index) {
		if (index == 0) {
			StatService.trackCustomKVEvent(this, "setting_icon",
					MtaEvent.getUserInfo());
		} else {
			StatService.trackCustomKVEvent(this, "setting_image",
					MtaEvent.getUserInfo());
		}
		Intent intent = new Intent(this, ImageSelectActivity.class);
		intent.putExtra("index", index);
		startActivity(intent);
	}

	private void startSounder() {
		Intent intent = new Intent(this, SoundRecorder.class);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// User info syncs 2000 ms after resuming, while update() runs at once from what is already
		// stored locally.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				SyncManager.getInstance().syncUserInfo(null);
			}
		}, 2000l);
		update();
		markVisit();
	}

	/**
	 * update() also runs from the receiver on a user-info-changed broadcast, not only on resume.
	 */
	private void update() {
		updateBaseInfo();
		personalSettings.update();
		shortnoteSettings.update();
		detailSettings.update();
		addDetailSettings.update();
		baseDetailSettings.update();
		reloadIcons();
		mGiftsViewHelper.loadGiftIcons();
		updateCountState();

	}

	/**
	 * The sign label is parsed as HTML, so its string resource may carry markup. Missing visitor
	 * and charm counts show as "0".
	 */
	private void updateCountState() {
		boolean signed = UserInfoSettings.getBooleanInfoForCurrentUser(
				"signed", false);
		signView.setText(Html.fromHtml(getString(signed ? R.string.label_signed
				: R.string.label_sign)));
		visitorsView
				.setText(String.valueOf(UserInfoSettings
						.getIntInfoForCurrentUser("visitors",
								0)));
		charmView.setText(String.valueOf(UserInfoSettings
				.getIntInfoForCurrentUser("meili", 0)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(settingsListener);
	}
}
