/*
 * A singleton that owns one background HandlerThread. pay queues a job that picks a payment
 * context from the view id of the chosen action and calls its pay method. Jobs run one at a time,
 * in the order they were posted.
 */
package com.brileno.sns.app.mgr;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.brileno.sns.app.R;
import com.brileno.sns.app.data.OrderInfo;

public class PayManager {

	private static PayManager instance;
	private final HandlerThread payThread = new HandlerThread("payManager");
	private final Handler mHandler;

	private PayManager() {
		payThread.start();
		// getLooper waits until the started thread has prepared its looper, so the Handler is
		// bound to the pay thread.
		mHandler = new Handler(payThread.getLooper());
	}

	/**
	 * Creation is lazy and happens under the class lock, so concurrent first calls share one
	 * instance.
	 */
	public static PayManager getInstance() {
		synchronized (PayManager.class) {
			if (instance == null) {
				instance = new PayManager();
			}
		}
		return instance;
	}

	public void pay(final int paySource, final Activity acitivity, final OrderInfo order, final Message msg) {

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				switch (paySource) {
				case R.id.alipay_action:
					new AliPayContext(acitivity).pay(order, msg);
					break;
				case R.id.tencent_action:
					new TencentPayContext(acitivity).pay(order, msg);
					break;
				case R.id.shenzhou_action:
					new ShenzhouContext(acitivity).pay(order, msg);
					break;
				case R.id.huafubao_action:
					new HuafubaoContext(acitivity).pay(order, msg);
					break;
				// An unknown id does nothing, so msg is never sent.
				default:
					break;
				}
			}
		});
	}

}
