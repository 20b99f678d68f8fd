/*
 * Delivers avatar bytes to onLoaded. It uses Cache's stored copy at once when there is one.
 * Otherwise it asks Cache to fetch the bytes and reply with a Message to this Handler, whose
 * AsyncResult.result is cast to byte[] and passed on.
 */
package com.brileno.sns.app.http;

import android.os.Handler;
import android.os.Message;

import com.brileno.sns.app.data.Cache;

public abstract class IconLoader extends Handler {
	private String mUrl;
	
	public IconLoader(String url) {
		this.mUrl = url;
	}

    @Override
    public void handleMessage(Message msg) {
    	onLoaded((byte[]) ((AsyncResult) msg.obj).result);
    }

    /**
     * @param data 头像数据，载入失败则为null
     */
	public abstract void onLoaded(byte[] data);
	
	public void load() {
		// With a null URL, onLoaded(null) is called synchronously and nothing is fetched.
		if (mUrl != null) {
			byte[] data = Cache.load(mUrl);
			if(data != null) {
				onLoaded(data);
			} else {
				Cache.load(mUrl, obtainMessage());
			}
		} else {
			onLoaded(null);
		}
	}
}
