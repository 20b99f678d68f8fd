/*
 * Runs the sign-up screen. It prefills the form from an optional LoginInfo extra and then from the
 * Tencent profile (nickname, gender, avatar URL). It checks the name, sex, birthday and location,
 * then posts "register.do". After a successful register it uploads an avatar if one is set,
 * optionally sends a share message, and then opens MainTabActivity. Every async step reports back
 * through the single handler by message code. The chosen birthday and location live as tags on
 * birthdayView and provinceView, and submit reads them from there.
 */
package com.brileno.sns.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.data.LoginInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class RegActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Intent extra: login info
	 */
	public static final String EXTRA_LOGIN_INFO = "loginInfo";

	/**
	 * Message codes for the handler. A successful register (1) may lead to an avatar upload (4),
	 * then a share (2), and then the main screen.
	 */
	private static final int WHAT_REGISTER = 1;

	private static final int WHAT_REG_DONE = 2;

	private static final int WHAT_USERINFO_LOADED = 3;

	private static final int WHAT_IMAGE_DONE = 4;

	private ImageView maleIcon;

	private ImageView femaleIcon;

	private EditText nameView;

	private TextView provinceView;

	private TextView cityView;

	private TextView birthdayView;

	/**
	 * -1 means not chosen, 1 is male and 0 is female. submit rejects any other value.
	 */
	private int sex = -1;

	/**
	 * Set only when a picked image decoded. It takes precedence over headerIconUrl in
	 * onRegisterDone.
	 */
	private Uri headerIconUri;

	/**
	 * Avatar URL read from the Tencent profile. It is uploaded by URL only if the user has not
	 * picked a local image.
	 */
	private String headerIconUrl;

	private CheckBox shareMsgCheck;

	private ImageView shareMsgView;

	private LoginInfo userInfo;

	/**
	 * Created lazily and set to null on dismiss, so the next show builds a fresh dialog.
	 */
	private ProgressDialog mProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reg_activity);
		userInfo = (LoginInfo) getIntent().getSerializableExtra(EXTRA_LOGIN_INFO);

		maleIcon = (ImageView) findViewById(R.id.sex_male_icon);
		femaleIcon = (ImageView) findViewById(R.id.sex_female_icon);
		provinceView = (TextView) findViewById(R.id.province_view);
		cityView = (TextView) findViewById(R.id.city_view);
		nameView = (EditText) findViewById(R.id.name_view);
		DefaultTextWatcher.watch(nameView, 12);

		birthdayView = (TextView) findViewById(R.id.birthday_view);

		shareMsgCheck = (CheckBox) findViewById(R.id.send_share_msg_check);
		shareMsgView = (ImageView) findViewById(R.id.send_share_msg_view);
		shareMsgCheck.setOnCheckedChangeListener(this);

		if (userInfo != null) {
			if (userInfo.getBirthday() != null) {
				Calendar c = Calendar.getInstance();
				// The stored birthday is in seconds, and the 1000L factor keeps the product in
				// long arithmetic. Calendar.MONTH is 0-based, so January becomes 1 and the tag
				// holds {year, 1..12, day}.
				c.setTimeInMillis(userInfo.getBirthday() * 1000L);
				onDateSelected(new int[] { c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
						c.get(Calendar.DAY_OF_MONTH) });
			}
			// Called even when province or city is null. A null province code leaves the city text
			// empty.
			onLocationSelected(new String[] { userInfo.getProvince(), userInfo.getCity() });
		}

		// The dialog stays up until WHAT_USERINFO_LOADED arrives. The profile values may then
		// overwrite the prefilled ones.
		showProgressView();
		TencentManager.getInstance().loadUserInfo(handler.obtainMessage(WHAT_USERINFO_LOADED));
	}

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

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_USERINFO_LOADED:
				AsyncResult userInfoResp = (AsyncResult) msg.obj;
				// On an exception or a null result the form keeps its prefilled values, but the
				// dialog is dismissed in every case.
				if (userInfoResp.exception == null) {
					JSONObject result = (JSONObject) userInfoResp.result;
					if (result != null) {
						onUserLoaded(result);
					}
				}
				dismissProgressView();
				break;
			case WHAT_REGISTER:
				onRegisterDone((AsyncResult) msg.obj);
				break;
			case WHAT_REG_DONE:
				startActivity(new Intent(RegActivity.this, MainTabActivity.class));
				finish();
				break;
			case WHAT_IMAGE_DONE:
				// The upload result is not inspected here. Success or failure, the flow continues
				// to sharing or the main screen.
				if (shareMsgCheck.isChecked()) {
					sendShareMsg();
				} else {
					startActivity(new Intent(RegActivity.this, MainTabActivity.class));
					finish();
				}
				break;
			}
		}
	};

	protected void onUserLoaded(JSONObject result) {
		try {
			String nickName = result.getString("nickname");
			nameView.setText(nickName);
		} catch (JSONException e) {
		}
		try {
			// Gender is compared with the localized male string, so any other value becomes 0. A
			// missing key throws and leaves sex unchanged.
			sex = getString(R.string.sex_male).equals(result.getString("gender")) ? 1 : 0;
			updateSex();
		} catch (JSONException e) {
		}
		try {
			// getString throws when the key is absent, which skips both the preview and the URL.
			// The remote image is only shown here; it is sent by URL at registration.
			headerIconUrl = result.getString("figureurl_qq_2");
			if (headerIconUrl != null) {
				new IconLoader(headerIconUrl) {
					@Override
					public void onLoaded(byte[] data) {
						if (data != null) {
							((ImageView) findViewById(R.id.add_icon)).setImageBitmap(BitmapUtils.decodeByteArray(data, BitmapUtils.HEAD_ICON_SIZE));
						}
					}
				}.load();
			}
		} catch (JSONException e) {
		}
	}

	@Override
	public void onBackPressed() {
		// Leaving asks for confirmation. On yes it logs out of Tencent before finishing, so
		// nothing is signed in without a registration.
		new ConfirmDialog(this, 0, R.string.confrim_not_reg, new ConfirmDialog.ConfirmListener() {
			@Override
			public void onResultSet(int id, boolean result) {
				if (result) {
					TencentManager.getInstance().Logout();
					finish();
				}
			}
		}).show();
	}

	protected void onRegisterDone(AsyncResult result) {
		// On success the progress dialog stays up through the upload and share steps. It is
		// dismissed in onDestroy once the activity finishes.
		if (LianaiApp.getInstance().checkResponse(result)) {
			StatService.trackCustomKVEvent(this, "register_success", MtaEvent.getUserInfo());
			if (headerIconUri != null) {
				LianaiApp.getInstance().uploadPicToQQ("upload.do?save&type=1", headerIconUri, handler.obtainMessage(WHAT_IMAGE_DONE));
				StatService.trackCustomKVEvent(this, "register_image", MtaEvent.getUserInfo());
			} else if (headerIconUrl != null) {
				Bundle params = new Bundle();
				params.putString("photoUrl", headerIconUrl);
				ConnectionManager.getInstance().requestAsync("upload.do?save&type=1", params, handler.obtainMessage(WHAT_IMAGE_DONE));
				StatService.trackCustomKVEvent(this, "register_image", MtaEvent.getUserInfo());
			} else {
				startActivity(new Intent(this, MainTabActivity.class));
				finish();
			}
		}
		else {
			StatService.trackCustomKVEvent(this, "register_failed", MtaEvent.getUserInfo());
			dismissProgressView();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the dialog so it does not outlive the activity window.
		dismissProgressView();
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.add_icon:
			Intent intent = new Intent(this, ImageSelectActivity.class);
			intent.putExtra("upload", false);
			// The clicked view id doubles as the request code, and onActivityResult switches on
			// the same ids.
			startActivityForResult(intent, view.getId());
			break;
		case R.id.sex_male_icon:
			sex = 1;
			updateSex();
			showSexToast();
			break;
		case R.id.sex_female_icon:
			sex = 0;
			updateSex();
			showSexToast();
			break;
		case R.id.birthday_action:
			intent = new Intent(this, DateSelectActivity.class);
			// The picker starts at 1 January 1990, since GregorianCalendar month 0 is January. The
			// value is passed as epoch millis.
			intent.putExtra("default", new GregorianCalendar(1990, 0, 1).getTimeInMillis());
			startActivityForResult(intent, view.getId());
			break;
		case R.id.province_action:
		case R.id.city_action:
			// Both rows open the same picker, and both return one {provinceCode, cityCode} array.
			startActivityForResult(new Intent(this, LocationSelectActivity.class), view.getId());
			break;
		case R.id.send_share_msg_action:
			// Tapping the row toggles the checkbox, which fires onCheckedChanged to swap the
			// image.
			shareMsgCheck.setChecked(!shareMsgCheck.isChecked());
			break;
		case R.id.login_btn:
			submit();
			break;
		}
	}

	private void submit() {
		StatService.trackCustomKVEvent(this, "register_click", MtaEvent.getUserInfo());
		String name = nameView.getText().toString();
		// Reads the tags written by onDateSelected and onLocationSelected.
		int[] birthday = (int[]) birthdayView.getTag();
		String[] location = (String[]) provinceView.getTag();
		// -1 means valid. The checks run in order (name, sex, birthday, location) and only the
		// first failure is shown.
		int resouceId = -1;
		if (TextUtils.isEmpty(name)) {
			resouceId = R.string.toast_error_name;
		} else if (sex != 0 && sex != 1) {
			resouceId = R.string.toast_error_sex;
		} else if (birthday == null) {
			resouceId = R.string.toast_error_birthday;
		} else if (location == null || location[0] == null || location[1] == null) {
			resouceId = R.string.toast_error_location;
		}

		if (resouceId != -1) {
			StatService.trackCustomKVEvent(this, "register_failed", MtaEvent.getUserInfo());
			Utils.toast(this, resouceId, Toast.LENGTH_SHORT);
		} else {
			showProgressView();
			Bundle bundle = new Bundle();
			bundle.putString("nickname", name);
			// Sex is sent as "1" or "0" and the month as 1..12, for example {1990, 1, 1} gives
			// year "1990", month "1", day "1".
			bundle.putString("sex", String.valueOf(sex));
			bundle.putString("year", String.valueOf(birthday[0]));
			bundle.putString("month", String.valueOf(birthday[1]));
			bundle.putString("day", String.valueOf(birthday[2]));
			bundle.putString("city", location[1]);
			bundle.putString("province", location[0]);
			ConnectionManager.getInstance().requestAsync("register.do", bundle, handler.obtainMessage(WHAT_REGISTER));
		}
	}

	private void updateSex() {
		if (sex == 1) {
			maleIcon.setImageResource(R.drawable.nan_2);
		} else {
			maleIcon.setImageResource(R.drawable.nan_1);
		}

		if (sex == 0) {
			femaleIcon.setImageResource(R.drawable.nv_2);
		} else {
			femaleIcon.setImageResource(R.drawable.nv_1);
		}

	}

	private void showSexToast() {
		Utils.toast(this, R.string.msg_set_sex, Toast.LENGTH_SHORT);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed pickers leave the current values untouched.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case R.id.add_icon:
				// The Uri from ImageSelectActivity only updates the preview here. It is uploaded
				// after registration succeeds.
				previewPic(data.getData());
				break;
			case R.id.birthday_action:
				// DateSelectActivity is expected to return an int array under "date" in {year,
				// month, day} form.
				onDateSelected(data.getExtras().getIntArray("date"));
				break;
			case R.id.city_action:
			case R.id.province_action:
				onLocationSelected(data.getExtras().getStringArray("location"));
				break;
			}
		}
	}

	private void previewPic(Uri data) {
		ImageView iconView = (ImageView) findViewById(R.id.add_icon);

		Bitmap bitmap = null;
		if (data != null) {
			try {
				// Decodes the full image for the preview. If opening the stream throws, bitmap
				// stays null and the placeholder is restored.
				InputStream in = getContentResolver().openInputStream(data);
				bitmap = BitmapFactory.decodeStream(in);
				in.close();
			} catch (IOException e) {
			}
		}

		// headerIconUri is kept only when decoding worked, so a bad file never reaches the upload
		// step.
		if (bitmap != null) {
			iconView.setImageBitmap(bitmap);
			headerIconUri = data;
		} else {
			iconView.setImageResource(R.drawable.shangchuantouxiang);
			headerIconUri = null;
		}
	}

	private void onLocationSelected(String[] location) {
		// The province code is mapped to its display name through parallel code and name arrays.
		// The city lookup parses the province code as an int to choose the city arrays.
		provinceView.setText(location == null ? null : ArrayResConstants.getTextByCode(this, location[0],
				R.array.province_entries_values, R.array.province_entries));
		cityView.setText(location == null || location[0] == null ? null : ArrayResConstants.getTextByCode(this, location[1],
				ArrayResConstants.cityIdResource(Integer.parseInt(location[0])), ArrayResConstants.cityNameResource(Integer
						.parseInt(location[0]))));
		// The raw codes are stored, not the names. A null array clears both texts and the tag, so
		// submit reports a location error.
		provinceView.setTag(location);
	}

	private void onDateSelected(int[] date) {
		if (date == null) {
			birthdayView.setText(null);
		} else {
			// No zero padding is applied, so {1990, 1, 5} shows as "1990-1-5".
			birthdayView.setText(new StringBuilder().append(date[0]).append("-").append(date[1]).append("-").append(date[2]));
		}
		// A null date clears the tag, which makes submit fail with the birthday error.
		birthdayView.setTag(date);
	}

	private void sendShareMsg() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("targetUrl", "http://rc.qzone.qq.com/appsetup/mobileappdetail/?appid=YOUR_APP_ID");
		params.putString("title", getString(R.string.app_name));
		params.putString("imageUrl", "http://share.example/images/msg/fenxiangapp.png");
		params.putString("summary", getString(R.string.message_share));
		params.putString("appName", getString(R.string.app_name));
		params.putInt("req_type", 1);
		params.putInt("cflag", 0);

		// Completion posts WHAT_REG_DONE, which opens the main screen and finishes this activity.
		TencentManager.getInstance().sendShareMsg(this, params, handler.obtainMessage(WHAT_REG_DONE));

		StatService.trackCustomKVEvent(this, "register_share", MtaEvent.getUserInfo());
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Reads the checkbox itself rather than the isChecked argument; both give the same state
		// here.
		shareMsgView.setImageResource(shareMsgCheck.isChecked() ? R.drawable.denglufenxiang_2 : R.drawable.denglufenxiang_1);
	}

}
