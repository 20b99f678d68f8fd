/*
 * Loads an advert into a container view in two asynchronous steps, each reporting back as a
 * message to this handler. The first step fetches the advert description from the given action.
 * The second loads the picture at its URL through Cache. The container is made visible only once
 * the picture decodes, and the bitmap is then passed to the BitmapCleaner. Tapping the picture
 * opens BillingList and the close button hides the container, so a failure at any step leaves the
 * container's visibility unchanged.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.AdvertBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.utils.BitmapUtils;

import org.json.JSONObject;

public class AdvertHelper extends Handler implements View.OnClickListener {

	private static final int EVENT_ADV_LOADED = 1;
	private static final int EVENT_ICON_LOADED = 2;
	
	private final View mAdvContainer;
	private final ImageView advView;
	private final BitmapCleaner mBitmapCleaner;
	
	public AdvertHelper(View advContainer, BitmapCleaner bitmapCleaner) {
		mAdvContainer = advContainer;
		mAdvContainer.findViewById(R.id.adv_close).setOnClickListener(this);
		advView = (ImageView) mAdvContainer.findViewById(R.id.adv_pic);
		advView.setOnClickListener(this);
		mBitmapCleaner = bitmapCleaner;
	}
	
	public void load(String action) {
		ConnectionManager.getInstance().requestAsync(action, new Bundle(), obtainMessage(EVENT_ADV_LOADED));
	}
	
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case EVENT_ADV_LOADED:
			onAdvLoaded((AsyncResult)msg.obj);
			break;
		case EVENT_ICON_LOADED:
			onIconLoaded((AsyncResult)msg.obj);
			break;
		}
	}

	private void onIconLoaded(AsyncResult result) {
		// Null data, or bytes that do not decode, leave the container as it was.
		byte[] data = (byte[])result.result;
		if (data != null) {
			Bitmap bitmap = BitmapUtils.decodeByteArray(data, 150f);
			if (bitmap != null) {
				advView.setImageBitmap(bitmap);
				mAdvContainer.setVisibility(View.VISIBLE);
				mBitmapCleaner.loopBitmap(bitmap);
			} 
		}
	}

	private void onAdvLoaded(AsyncResult result) {
		String url = null;
		if(LianaiApp.getInstance().checkResponse(result, false)) {
			JSONObject obj = LianaiApp.getInstance().handleResponse(result);
			if(obj != null) {
				try {
					// A missing "result" object or a bean parsing error is swallowed, which leaves
					// url null so no picture is requested.
					AdvertBean advertBean = new AdvertBean(obj.getJSONObject("result"));
					url = advertBean.getAdvPicUrl();
				} catch (Exception e) {
				}
			}
		}
		// TextUtils.isEmpty treats both null and an empty URL as nothing to load.
		if(!TextUtils.isEmpty(url)) {
			Cache.load(url, obtainMessage(EVENT_ICON_LOADED));
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.adv_pic:
			mAdvContainer.getContext().startActivity(new Intent(mAdvContainer.getContext(), BillingList.class));
			break;
		case R.id.adv_close:
			mAdvContainer.setVisibility(View.GONE);
			break;
		}
	}
	
}
