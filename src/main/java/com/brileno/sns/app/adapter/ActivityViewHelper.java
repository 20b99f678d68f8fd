/*
 * Fills one activity row from an ActivityInfo and its owner, and wires the row's avatar and action
 * views to a single click listener. Each action view is tagged with the activity and the avatar
 * with the owner, so the listener can tell the targets apart by view id and read the data back
 * from the tag. Every field is set on each call, either to a value or to null, so a recycled row
 * never keeps text from its previous item. The distance is measured from the device position
 * stored in SystemSettings.
 */
package com.brileno.sns.app.adapter;

import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.ExpressionUtil;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.ActivityInfo;
import com.brileno.sns.app.data.SystemSettings;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.editor.LocationPicker;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

public class ActivityViewHelper {

	public static void updateActivityView(final View convertView, 
			final ActivityInfo activity, 
			final View.OnClickListener listener) {

		/** Update owner information */
		final UserInfo user = activity.getOwner();
		//avatar
		final ImageView headView = (ImageView) convertView.findViewById(R.id.header_icon);
		// Listeners cast this tag to UserInfo, as ActivityCommentsAdapter.onClick does.
		headView.setTag(user);
		headView.setOnClickListener(listener);

		//name
		final TextView nameView = (TextView) convertView.findViewById(R.id.name);
		//activity time
		final TextView onlineInfoView = (TextView) convertView.findViewById(R.id.online_info);
		//age
		final TextView ageView = (TextView) convertView.findViewById(R.id.age);
		//location
		final TextView locationView = (TextView) convertView.findViewById(R.id.location);
		//distance
		final TextView distanceView =  (TextView) convertView.findViewById(R.id.distance);
		//activity content
		final TextView contentView = (TextView) convertView.findViewById(R.id.activity_content);
		//The place for the count of the praise
		final TextView topView = (TextView) convertView.findViewById(R.id.top_count);
		// The count and action views are null-checked, so layouts without them still work. The
		// name, time, age, location, distance, content, vip and cert views are used without checks
		// and must be in the layout.
		if (topView != null) {
			// A count of zero or less clears the text instead of showing 0.
			topView.setText(activity.getPraiseCount() > 0 ? 
					String.valueOf(activity.getPraiseCount()) : null);
		}
		//The place for the count of the comments
		final TextView commentView = (TextView) convertView.findViewById(R.id.comment_count);
		if (commentView != null) {
			commentView.setText(activity.getCommentCount() > 0 ? 
					String.valueOf(activity.getCommentCount()) : null);
		}

		//the name of the activity owner
		nameView.setText(user.getNickName());
		//the distance from the current place where the user is
		Double latitude;
		// A missing or non-numeric setting becomes null: Double.parseDouble throws in both cases,
		// and the catch turns the failure into null for getDistance.
		try {
			latitude = Double.parseDouble(SystemSettings.getSetting("latitude"));
		} catch(Exception e) {
			latitude = null;
		}
		Double longitude;
		try {
			longitude = Double.parseDouble(SystemSettings.getSetting("longitude"));
		} catch(Exception e) {
			longitude = null;
		}
		final double distance = Utils.getDistance(user.getLatitude(), user.getLongitude(), 
				latitude, longitude);
		// A negative result from getDistance clears the distance field.
		if (distance >= 0) {
			distanceView.setText(Utils.formatDsitance(distance));
		} else {
			distanceView.setText(null);
		}
		//Activity time
		if (activity.getTime() > 0) {
			onlineInfoView.setText(Utils.getChatTime(activity.getTime()));
		} else {
			onlineInfoView.setText(null);
		}
		//age
		if (user.getAge() > 0) {
			// For an age of 25, the age_text format gets the int argument 25. An age of zero or
			// less clears the field.
			ageView.setText(convertView.getContext().getString(R.string.age_text, 
					user.getAge()));
		} else {
			ageView.setText(null);
		}
		//location
		locationView.setText(LocationPicker.getLocation(convertView.getContext(), user.getProvince(), user.getCity()));
		//activity content
		if (activity.getContent() != null) {
			contentView.setText(ExpressionUtil.getExpressionString(convertView.getContext(), 
					Html.fromHtml(activity.getContent())));	
		} else {
			contentView.setText(null);
		}

		final ImageView vipView = (ImageView) convertView.findViewById(R.id.vip_icon);
		final ImageView certView = (ImageView) convertView.findViewById(R.id.cert_icon);
		// GONE rather than INVISIBLE means a hidden badge takes no space in the row's layout.
		vipView.setVisibility(user.isVip() ? View.VISIBLE : View.GONE);
		certView.setVisibility(user.isCert() ? View.VISIBLE : View.GONE);
		/** Update end */

		//View to trigger the praise
		View topActionView = convertView.findViewById(R.id.top_btn);
		if (topActionView != null) {
			topActionView.setTag(activity);
			topActionView.setOnClickListener(listener);
		}
		//View to trigger the comments
		View commentActionView = convertView.findViewById(R.id.comment_btn);
		if (commentActionView != null) {
			commentActionView.setTag(activity);
			commentActionView.setOnClickListener(listener);
		}
		//View to trigger the gift
		View giftActionView = convertView.findViewById(R.id.gift_btn);
		if (giftActionView != null) {
			giftActionView.setTag(activity);
			giftActionView.setOnClickListener(listener);
		}
		//View to delete
		final ImageView delBtn = (ImageView) convertView.findViewById(R.id.delete_btn);
		if (delBtn != null) {
			delBtn.setTag(activity);
			delBtn.setOnClickListener(listener);
			
			// if the current activity is an activity for current user
			if (Utils.isEqual(activity.getOwner().getUserId(), 
					TencentManager.getInstance().getOpenID())) {
				delBtn.setVisibility(View.VISIBLE);
			} else {
				delBtn.setVisibility(View.GONE);
			}
		}
	}
}
