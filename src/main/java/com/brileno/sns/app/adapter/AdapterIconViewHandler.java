package com.brileno.sns.app.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.http.AsyncResult;

import java.lang.ref.WeakReference;

/**
 * Shows the default image at once and asks for a repaint of the adapter once downloads finish.
 */
public abstract class AdapterIconViewHandler {
	/**
	 * Counts downloads started and not yet answered; it changes only on the main thread, in
	 * setImageIcon and handleMessage.
	 */
	private int pending;
	//Weak reference to the adapter that is refreshed when an image arrives
	private final WeakReference<BaseAdapter> mBaseAdapter;

	public AdapterIconViewHandler(final BaseAdapter adapter) {
		// Held weakly so that a download still in flight does not keep the adapter alive.
		mBaseAdapter = new WeakReference<BaseAdapter>(adapter);
	}

	//Load the image view
	public void setImageIcon(ImageView imageView, String url) {
		Bitmap bm = null;
		if (url != null) {
			byte[] bytes = Cache.load(url);
			// If the image is cached, show it
			if (bytes != null) {
				bm = decodeByteArray(bytes);
				if (bm == null) {
					bm = decodeDefault();
				}
				if (bm != null) {
					imageView.setImageDrawable(
							new BitmapDrawable(imageView.getContext().getResources(),bm)); 
				}
				// A cached image that fails to decode shows the default image and starts no
				// download.
				return;
			}
		}
		// If the image is not cached, set the default and start loading it
		bm = decodeDefault();
		if (bm != null) {
			imageView.setImageDrawable(
					new BitmapDrawable(imageView.getContext().getResources(),bm)); 
		}
		
		if (url != null) {
			// Raised before the request, so the reply always finds a matching count to lower.
			pending++;
			Cache.load(url, handler.obtainMessage());
		}
	}

	public abstract Bitmap decodeByteArray(final byte[] data);
	public abstract Bitmap decodeDefault();

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			pending--;
			if (msg.obj instanceof AsyncResult) {
				BaseAdapter adapter = mBaseAdapter.get();
				AsyncResult res = (AsyncResult)msg.obj;
				//If the BaseAdapter has already been destroyed, or had not loaded at all, ignore the message
				//Or if there are some image view to load, then ignore the message
				if (adapter != null && res != null && res.result != null && pending <= 0) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	};
}
