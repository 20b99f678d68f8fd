/*
 * Shows a visitor list, reusing the row that UserInfoAdapter builds. After the parent binds the
 * row, it shows a marker for new visits. It also rewrites the status line, using the visit time
 * formatted by getChatTime in place of the last-visit time. Distance is computed the same way as
 * in UserItemViewHelper.
 */
package com.brileno.sns.app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.utils.Utils;

public class VisitorsAdapter extends UserInfoAdapter {

    public VisitorsAdapter(Context context) {
        super(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final UserInfo userinfo = new UserInfo(users.get(position));
        // The parent inflates or reuses the view and fills it, including its own status text. That
        // text is overwritten below, so this call has to come first.
        final View view = super.getView(position, convertView, parent);
        
        final TextView status = (TextView) view.findViewById(R.id.online_info);
        final ImageView newMark = (ImageView) view.findViewById(R.id.new_marker);
        // INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift.
        newMark.setVisibility(userinfo.isNewVisit() ? View.VISIBLE : View.INVISIBLE);
        // Stays null if the stored setting is missing or not numeric, since the parse exception is
        // swallowed.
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
        // A visit time of zero or less leaves out the time part, so only the distance, or nothing,
        // is shown.
        if (userinfo.getVisitTime() > 0) {
            onLineTime = Utils.getChatTime(userinfo.getVisitTime());
        }
        
        String onlineInfo = null;
        if (onLineTime != null) {
            onlineInfo = onLineTime;
        }
        // Combined like the parent's status: "time|distance", either part alone, or null for an
        // empty line.
        if (distance != -1) {
            if (onlineInfo == null) {
                onlineInfo = Utils.formatDsitance(distance);
            } else {
                onlineInfo += "|" + Utils.formatDsitance(distance);
            }
        }
        status.setText(onlineInfo);
        
        return view;
    }
}
