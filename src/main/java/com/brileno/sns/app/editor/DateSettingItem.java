/*
 * Shows the current user's stored date setting as year-month-day text. It reads a value in
 * seconds, converts it through Calendar and adds 1 to the zero-based month; months and days are
 * not zero-padded.
 */
package com.brileno.sns.app.editor;

import android.content.Context;

import com.brileno.sns.app.data.UserInfoSettings;

import java.util.Calendar;

public class DateSettingItem extends BaseSettingItem {

    public DateSettingItem(Context context, String info, String setting) {
        super(context, info, setting);
    }

    @Override
    public void updateView() {
        long timeL = UserInfoSettings.getLongInfoForCurrentUser(mSetting, 0L);
        // Zero counts as unset and shows no value; dates before 1970 are negative.
        if(timeL!=0){
            Calendar calender = Calendar.getInstance();
            // The stored value is in seconds, so it is scaled to the milliseconds Calendar
            // expects.
            calender.setTimeInMillis(timeL*1000);
            setValue(new StringBuilder().append(calender.get(Calendar.YEAR)).append('-').append(calender.get(Calendar.MONTH)+1).append('-').append(calender.get(Calendar.DAY_OF_MONTH)).toString());
        }else{
            setValue(null);
        }
    }

}
