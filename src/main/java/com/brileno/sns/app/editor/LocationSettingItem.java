/*
 * Shows the current user's stored location as text. The setting key holds the city code, and the
 * matching province key is chosen by name before both codes go to LocationPicker.getLocation.
 */
package com.brileno.sns.app.editor;

import android.content.Context;

import com.brileno.sns.app.data.UserInfoSettings;

public class LocationSettingItem extends BaseSettingItem {

    public LocationSettingItem(Context context, String info, String setting) {
        super(context, info, setting);
    }

    @Override
    public void updateView() {
        String city = UserInfoSettings.getCurrentUserInfo(mSetting);
        String province = null;
        // "city" pairs with "province" and "ncity" with "nprovince"; any other key leaves the
        // province null, so getLocation returns null and no value shows.
        if("city".equals(mSetting)){
            province = UserInfoSettings.getCurrentUserInfo("province");
        }else if("ncity".equals(mSetting)){
            province = UserInfoSettings.getCurrentUserInfo("nprovince");
        }
        setValue(LocationPicker.getLocation(getContext(), province, city));
    }
}
