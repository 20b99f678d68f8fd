/*
 * Fills a strip of up to four gift icons and a received-gift count. The data comes either from the
 * current user's cached gift_count and gift_images settings or from a GiftArrayBean for a given
 * user. Both loaders record whose gifts are shown in mOwner, then pass image URLs and a count to
 * layout. layout hides the whole strip when there is nothing to show. Clicking the strip opens
 * that owner's received-gift list.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.IconLoader;
import com.brileno.sns.app.http.bean.GiftArrayBean;
import com.brileno.sns.app.http.bean.GiftBean;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.BitmapUtils;

public class GiftsViewHelper implements View.OnClickListener {

	private final Context mContext;
	private final View mRootView;
	private final BitmapCleaner mBitmapCleaner;
	private String mOwner;

	public GiftsViewHelper(Context context, View rootView, BitmapCleaner cleaner) {
		mContext = context;
		mRootView = rootView;
		mRootView.setOnClickListener(this);
		mBitmapCleaner = cleaner;
	}

	/**
	 * Worked case: imgs of length 2 with n = 7 shows and loads slots 0 and 1 and hides slots 2 and
	 * 3. INVISIBLE keeps their space in the row. The count reads the label, a space, then 7. n is
	 * displayed as given, independent of the URL count, and URLs beyond the fourth are ignored.
	 */
	private void layout(String[] imgs, int n) {
		if (n == 0 || imgs == null || imgs.length == 0) {
			mRootView.setVisibility(View.GONE);
		} else {
			mRootView.setVisibility(View.VISIBLE);
			// the layout holds four gift icon slots
			for (int i = 0; i < 4; i++) {
				final ImageView imageView = (ImageView) mRootView
						.findViewById(getImageViewId(i));
				if (i + 1 <= imgs.length) {
					imageView.setVisibility(View.VISIBLE);
					loadIcon(imgs[i], imageView);
				} else {					
					imageView.setVisibility(View.INVISIBLE);
				}
			}

			TextView countView = (TextView) mRootView.findViewById(R.id.gift_count);
			countView.setText(new StringBuilder(String.valueOf(mContext.getString(R.string.label_received_gifts)))
				.append(" ").append(n).toString());
		}
	}
	
	public void loadGiftIcons() {
		// Uses the signed-in user's open id as owner, so a click opens the user's own received
		// list.
		mOwner = TencentManager.getInstance().getOpenID();
		int n = UserInfoSettings.getIntInfoForCurrentUser(
				"gift_count", 0);
		String imageUrls = UserInfoSettings
				.getCurrentUserInfo("gift_images");
		String[] imgs = null;
		// The setting holds a comma-separated URL list. A missing setting leaves imgs null, and
		// layout then hides the strip.
		if (imageUrls != null) {
			imgs = imageUrls.split(",");
		}
		layout(imgs, n);
	}

	public void loadGiftIcons(GiftArrayBean gifts, String uid) {
		mOwner = uid;
		if (gifts == null) {
			layout(null, 0);
		} else {			
			GiftBean[] items = gifts.getGifts();
			String[] imgs = null;
			if (items != null && items.length > 0) {
				imgs = new String[items.length];
				for (int i = 0; i < items.length; i++) {
					imgs[i] = items[i].getUrl();
				}
			}
			// The displayed count comes from the bean, not from items.length, so it can exceed the
			// number of icons.
			layout(imgs, gifts.getCount());
		}
	}

	/**
	 * Maps slots 0 to 3 to their views. layout only asks for those four, so the 0 fallback is
	 * never reached from there.
	 */
	private int getImageViewId(int i) {
		switch (i) {
		case 0:
			return R.id.gift_icon0;
		case 1:
			return R.id.gift_icon1;
		case 2:
			return R.id.gift_icon2;
		case 3:
			return R.id.gift_icon3;
		}
		return 0;
	}

	protected void loadIcon(final String url, final ImageView imageView) {
		if (url != null) {
			// The placeholder replaces whatever the view showed before, until the download
			// decodes. A null URL leaves the slot unchanged.
			imageView.setImageResource(R.drawable.liwu_moren100);

			new IconLoader(url) {
				public void onLoaded(byte[] data) {
					if (data != null) {
						Bitmap bitmap = BitmapUtils.decodeByteArray(data, 150);
						if (bitmap != null) {
							mBitmapCleaner.loopBitmap(bitmap);
							imageView.setImageBitmap(bitmap);
						}
					}
				}
			}.load();
		}
	}

	@Override
	public void onClick(View v) {
		GiftList.listReceived(mContext, mOwner);
	}
}
