/*
 * Edits a single profile field through one of four containers in one layout: free text, a scroller
 * used for single-choice and size values, a location picker, and a date picker.
 * Settings.getSettingsType picks the container, which is made visible and prefilled from
 * UserInfoSettings. Multi-choice settings are refused. The OK button builds a bundle for the same
 * type and passes it to LianaiApp.saveUserInfo with an EVENT_SET_USERINFO message. The handler
 * finishes the activity on that message, and onDestroy dismisses a still-showing progress dialog.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brileno.sns.app.data.Settings;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.DatePicker;
import com.brileno.sns.app.editor.LocationPicker;
import com.brileno.sns.app.editor.ScrollerPicker;

import java.util.Calendar;

public class SettingMenuActivity extends BaseActivity implements View.OnClickListener {

	private static final String EXTRA_LABEL = "label";
	private static final String EXTRA_SETTING = "setting";

	private ProgressDialog mProgressDialog;

	private String label;

	private String setting;

	private LinearLayout dateSettingContainer;

	private LinearLayout locationSettingContainer;

	private LinearLayout enumSettingContainer;

	private LinearLayout charSettingContainer;

	private EditText charSettingView;

	private DatePicker datePicker;

	private ScrollerPicker enumPicker;

	private LocationPicker locationPicker;
	
	private TextView labelView;
	
	/**
	 * Set once in onCreate and read by both initActionMenus and buildSettings, so the field that
	 * was shown is the one that gets saved.
	 */
	private Settings.Type settingType;
	

	private static final int EVENT_SET_USERINFO = 1;
	
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case EVENT_SET_USERINFO:
                finish();
                break;
            }
        }
    };

	/**
	 * 启动设置页面
	 * 
	 * @param context
	 *            所在的activity
	 * @param setting
	 *            属性名称
	 * @param label
	 *            属性标签
	 */
	public static void setting(Context context, String setting, String label) {
		Intent intent = new Intent(context, SettingMenuActivity.class);
		intent.putExtra(SettingMenuActivity.EXTRA_SETTING, setting);
		intent.putExtra(SettingMenuActivity.EXTRA_LABEL, label);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting_menu);
		dateSettingContainer = (LinearLayout) findViewById(R.id.date_container);
		locationSettingContainer = (LinearLayout) findViewById(R.id.loaction_container);
		enumSettingContainer = (LinearLayout) findViewById(R.id.selector_container);
		charSettingContainer = (LinearLayout) findViewById(R.id.char_container);

		charSettingView = (EditText) charSettingContainer
				.findViewById(R.id.char_setting_value);

		enumPicker = (ScrollerPicker) enumSettingContainer
				.findViewById(R.id.setting_picker);
		locationPicker = (LocationPicker) locationSettingContainer
				.findViewById(R.id.location_setting_picker);
		datePicker = (DatePicker) dateSettingContainer
				.findViewById(R.id.date_setting_picker);
		setting = getIntent().getStringExtra(EXTRA_SETTING);
		label = getIntent().getStringExtra(EXTRA_LABEL);
		// Short-circuiting means the type is looked up only when both extras are present;
		// MULTICHOOSE is rejected here.
		if (setting == null || label == null || (settingType=Settings.getSettingsType(setting))==Settings.Type.MULTICHOOSE) {
			// 参数错误
			finish();
			return;
		}
		initActionMenus();
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog!=null&&mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

	private void initActionMenus() {
		View activeView=null;
		switch (settingType) {
		case OTHER:
		    // Text length limits: 200 for shortnote and 12 for nickname; other free-text keys get
		    // no watcher.
		    if ("shortnote".equals(setting)) {
		        DefaultTextWatcher.watch(charSettingView, 200);
            }else if ("nickname".equals(setting)) {
                DefaultTextWatcher.watch(charSettingView, 12);
            }
		    activeView = charSettingContainer;
			charSettingView.setText(UserInfoSettings.getCurrentUserInfo(setting));
			break;
		case SINGLECHOOSE:
			activeView = enumSettingContainer;
			initSingleSelectSetting();
			break;
		case LOCATION:
			activeView = locationSettingContainer;
			initLocationSetting();
			break;
		case DATE:
			activeView = dateSettingContainer;
			initDateSetting();
			break;
		// SIZE shares the scroller container with SINGLECHOOSE but gets a numeric range instead of
		// a resource list.
		case SIZE:
			activeView = enumSettingContainer;
			initSizeSetting();
		}
		// If the type matches no case, nothing is shown and no OK listener is attached, so nothing
		// can be saved.
		if (activeView!=null) {
		    activeView.setVisibility(View.VISIBLE);
		    // Each container has its own label_view and action_ok, so they are looked up inside
		    // the active container.
		    labelView = (TextView) activeView.findViewById(R.id.label_view);
		    labelView.setText(label);
		    activeView.findViewById(R.id.action_ok).setOnClickListener(this);
		}
	}

	private void initDateSetting() {
		String value = UserInfoSettings.getCurrentUserInfo(setting);
		if (!TextUtils.isEmpty(value)) {
			// A non-empty stored value must be numeric, or parseLong throws NumberFormatException;
			// an empty value leaves the picker unchanged.
			datePicker.setValue(Long.parseLong(value));
		}
	}

	private void initLocationSetting() {
		String setValue = UserInfoSettings.getCurrentUserInfo(setting);
		String proviceSetValue=null;
		// city is paired with province and ncity with nprovince; for any other key the province
		// passed is null.
		if ("city".equals(setting)) {
			proviceSetValue = UserInfoSettings.getCurrentUserInfo("province");
		} else if ("ncity".equals(setting)) {
			proviceSetValue = UserInfoSettings
					.getCurrentUserInfo("nprovince");
		}
		locationPicker.setValue(proviceSetValue, setValue);
	}

	private void initSingleSelectSetting() {
		String value = UserInfoSettings.getCurrentUserInfo(setting);
		int[] resourceId = ArrayResConstants.getResForInfoSetting(setting);
		// The two ids from ArrayResConstants set the choices the scroller offers.
		enumPicker.setRangeByResource(resourceId[0], resourceId[1]);
		// A missing stored value falls back to the setting's default.
		enumPicker.setValue((value==null?UserInfoSettings.getDefaultSetting(setting):value));
	}
	
	private void initSizeSetting(){
	    String sizeValue = UserInfoSettings.getCurrentUserInfo(setting);
        int[] range = UserInfoSettings.getRangeForSizeSetting(setting);
        // range[0] and range[1] bound the numeric choices for this size key.
        enumPicker.setRange(range[0], range[1]);
        if(!TextUtils.isEmpty(sizeValue)){
        	enumPicker.setValue(sizeValue);
        }else{
        	enumPicker.setValue(String.valueOf(UserInfoSettings.getDefaultSetting(setting)));
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.action_ok:
			// Created once and reused for later saves.
			if (mProgressDialog == null) {
			    mProgressDialog = new ProgressDialog(this);
			}
			mProgressDialog.show();
			((LianaiApp)getApplication()).saveUserInfo(buildSettings(), handler.obtainMessage(EVENT_SET_USERINFO));
			break;
		default:
			break;
		}
	}

	/**
	 * Holds one key, or two for city and ncity, where the province is also sent. An incomplete
	 * location leaves the bundle empty, and it is still saved.
	 */
	private Bundle buildSettings() {
		Bundle bundle = new Bundle();
		switch (settingType) {
		case OTHER:
			bundle.putString(setting, charSettingView.getText().toString());
			break;
		case SINGLECHOOSE:
			bundle.putString(setting, enumPicker.getValue());
			break;
		case LOCATION:
			String[] location = locationPicker.getValue();
			if(location!=null&&location[0]!=null&&location[1]!=null){
				// Index 1 of the picker value is the city and index 0 the province.
				bundle.putString(setting, locationPicker.getValue()[1]);
				if ("city".equals(setting)) {
					bundle.putString("province", locationPicker.getValue()[0]);
				} else if ("ncity".equals(setting)) {
					bundle.putString("nprovince",locationPicker.getValue()[0]);
				}
			}
			break;
		case DATE:
			bundle.putString(setting, getDateValue());
			break;
		case SIZE:
			bundle.putString(setting, enumPicker.getValue());
		}
		return bundle;
	}

	
	private String getDateValue(){
		// Expects year, month counted from 1, and day, for example {Y, 5, 20}.
		int[] date = datePicker.getValue();
		if (date==null) {
			return null;
		}
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, date[0]);
		// Calendar months start at 0, so month 5 becomes 4.
		calendar.set(Calendar.MONTH, date[1]-1);
		calendar.set(Calendar.DATE, date[2]);
		// The time of day stays at the current clock time from getInstance, and the milliseconds
		// are divided down to whole seconds. A null picker value puts null into the bundle.
		return String.valueOf(calendar.getTimeInMillis()/1000);
	}
}
