/*
 * Fills a user row's views from a UserInfo. Badge icons are shown or removed from the user's flags
 * and photo count, and the name, age and short note are set. A status line joins the last-visit
 * time and the distance from the location stored in settings.
 */
package com.brileno.sns.app.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.utils.Utils;

public class UserItemViewHelper {
    
    public static void update(View convertView, UserInfo userinfo) {
        final TextView name = (TextView) convertView.findViewById(R.id.name);
        final TextView status = (TextView) convertView.findViewById(R.id.online_info);
        final TextView age = (TextView) convertView.findViewById(R.id.age);
        final TextView shortnote = (TextView) convertView.findViewById(R.id.short_note);
        final ImageView vip = (ImageView) convertView.findViewById(R.id.vip_icon);
        final ImageView cert = (ImageView) convertView.findViewById(R.id.cert_icon);
        final ImageView sound = (ImageView) convertView.findViewById(R.id.sound_icon);
        final ImageView image = (ImageView) convertView.findViewById(R.id.images_icon);
        
        // Visibility is set both ways on every call, because recycled rows may still show another
        // user's badges.
        vip.setVisibility(userinfo.isVip() ? View.VISIBLE : View.GONE);
        cert.setVisibility(userinfo.isCert() ? View.VISIBLE : View.GONE);
        sound.setVisibility(userinfo.isHasSound() ? View.VISIBLE : View.GONE);
        image.setVisibility(userinfo.getPhotoCount() > 0 ? View.VISIBLE : View.GONE);
        name.setText(userinfo.getNickName());
        
        // Stays null when the setting is missing or not a number. Double.parseDouble throws on
        // null or bad text, and the catch absorbs it. The nullable values go to getDistance, whose
        // -1 result is checked below.
        Double latitude = null;
        try {
            latitude = Double.parseDouble(SystemSettings.getSetting("latitude"));
        } catch (Exception e) {}
        Double longitude = null;
        try {
            longitude = Double.parseDouble(SystemSettings.getSetting("longitude"));
        } catch (Exception e) {}
        double distance = Utils.getDistance(userinfo.getLatitude(), userinfo
                .getLongitude(), latitude, longitude);
        String onLineTime = null;
        // A last-visit time of zero or less leaves out the time part.
        if (userinfo.getLastVisitTime() > 0) {
            onLineTime = Utils.getOnLineTime(convertView.getContext(), userinfo.getLastVisitTime());
        }
        
        // With both parts the text is "time|distance", with one part just that part, and with
        // neither null, which shows an empty status.
        String onlineInfo = null;
        if (onLineTime != null) {
            onlineInfo = onLineTime;
        }
        if (distance != -1) {
            if (onlineInfo == null) {
                onlineInfo = Utils.formatDsitance(distance);
            } else {
                onlineInfo += "|" + Utils.formatDsitance(distance);
            }
        }
        status.setText(onlineInfo);
        
        // A missing age clears the field, so a recycled row does not keep the previous user's age.
        if (userinfo.getAge() > 0) {
            age.setText(convertView.getContext().getString(R.string.age_text, userinfo.getAge()));
        } else {
            age.setText(null);
        }
        
        shortnote.setText(userinfo.getShortNote());
    }

}
