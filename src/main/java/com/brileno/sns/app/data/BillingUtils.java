/*
 * Holds bit flags for paid features, limits for the normal and VIP tiers, and payment method bits,
 * plus helpers that test a flag set, show an upgrade prompt and gate adding friends.
 * checkFriendsLimitation reads the current user's service flags through UserInfoSettings; when the
 * normal limit is reached it calls promptVipDialog, whose dialog can open the billing list.
 */
package com.brileno.sns.app.data;

import android.content.Context;
import android.content.Intent;

import com.brileno.sns.app.BillingList;
import com.brileno.sns.app.ConfirmDialog;
import com.brileno.sns.app.R;

public class BillingUtils {

	public static final int FLAG_TOP_IN_MAILBOX = 0x1;
	public static final int FLAG_TOP_IN_SEARCH = 0x2;
	public static final int FLAG_ADVANCED_SEARCH = 0x4;
	public static final int FLAG_MORE_FRIENDS = 0x8;
	public static final int FLAG_MORE_IMAGES = 0x10;
	public static final int FLAG_MORE_MESSAGES = 0x20;
	public static final int FLAG_FREQUENTLY_RECOMMEND = 0x40;
	public static final int FLAG_INDIVIDUAL_STYLE = 0x80;

	public static final int FRIENDS_LIMITATION_VIP = 200;
	public static final int IMAGES_LIMITATION_VIP = 12;
	public static final int RECOMMEND_LIMITATION_VIP = 52;
	
	public static final int FRIENDS_LIMITATION_NORMAL = 100;
	public static final int IMAGES_LIMITATION_NORMAL = 4;
	public static final int RECOMMEND_LIMITATION_NORMAL = 26;
	
	public static final int PAY_FUNC_ALIPAY = 0x1;
	public static final int PAY_FUNC_TENCENT = 0x2;
	public static final int PAY_FUNC_SHENZHOU = 0x4;
	public static final int PAY_FUNC_HUAFUBAO = 0x8;

	/**
	 * True only when every bit of flag is set in flags; e.g. flags 0x9 with flag 0x8 gives 0x8 ==
	 * 0x8, true, while flag 0x6 gives 0x0, false.
	 */
	public static boolean isEndued(int flags, int flag) {
		return (flags & flag) == flag;
	}

	public static void promptVipDialog(final Context context, int text) {
		String message;
		// The two limit strings take format arguments: the friends one gets the normal and the VIP
		// count, the images one only the normal count.
		switch (text) {
		case R.string.notify_vip_friends_limited:
			message = context.getString(text, FRIENDS_LIMITATION_NORMAL, FRIENDS_LIMITATION_VIP);
			break;

		case R.string.notify_vip_images_limited:
			message = context.getString(text, IMAGES_LIMITATION_NORMAL);
			break;

		default:
			message = context.getString(text);
			break;
		}

		ConfirmDialog dialog = new ConfirmDialog(context, 0, message,
				new ConfirmDialog.ConfirmListener() {

					@Override
					public void onResultSet(int id, boolean accepted) {
						if (!accepted) {
							context.startActivity(new Intent(context,
									BillingList.class));
						}
					}
				});

		// The yes button carries the cancel text and the no button the buy text, which is why a
		// not-accepted result opens BillingList.
		dialog.setYesString(R.string.confirm_buy_vip_cancel);
		dialog.setNoString(R.string.confirm_buy_vip);

		dialog.show();
	}

	public static boolean checkFriendsLimitation(Context context) {
		boolean result = false;

		int friends = UserInfo.getFriendsCount(0);
		boolean isVip = BillingUtils.isEndued(UserInfoSettings
				.getIntInfoForCurrentUser("serviceflag", 0),
				BillingUtils.FLAG_MORE_FRIENDS);
		// Returns true when the user holds the more-friends flag or has fewer than 100 friends;
		// with 100 friends and no flag it shows the prompt and returns false.
		if (!isVip && friends >= BillingUtils.FRIENDS_LIMITATION_NORMAL) {
			BillingUtils.promptVipDialog(context,
					R.string.notify_vip_friends_limited);
		} else {
			result = true;
		}

		return result;
	}
}
