/*
 * Shows the display text for the current user's value of an enumerated setting, resolved through
 * UserInfoSettings.getInfoStrings. For multi-choice settings the commas in the joined text become
 * two spaces, so "a,b" shows as "a  b".
 */
package com.brileno.sns.app.editor;

import android.content.Context;

import com.brileno.sns.app.data.Settings;
import com.brileno.sns.app.data.UserInfoSettings;

public class EnmuSettingItem extends BaseSettingItem {

    public EnmuSettingItem(Context context, String info, String setting) {
        super(context, info, setting);
    }

    @Override
    public void updateView() {
        String value = UserInfoSettings.getInfoStrings(getContext(), mSetting, UserInfoSettings.getCurrentUserInfo(mSetting));
        if(Settings.Type.MULTICHOOSE == Settings.getSettingsType(mSetting)){
            if(value!=null){
                value = value.replaceAll(",", "  ");
            }
        }
        setValue(value);
    }
}
