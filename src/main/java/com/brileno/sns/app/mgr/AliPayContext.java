package com.brileno.sns.app.mgr;

import android.app.Activity;
import android.os.Message;

import com.brileno.sns.app.PayActivity;
import com.brileno.sns.app.data.OrderInfo;

/**
 * Opens the server's Alipay payment page in PayActivity; the page's pay_result parameter equal
 * to "0" counts as success.
 */
public class AliPayContext {

	/**
	 * Read once when the class loads, so sns.server must be set before then to take effect.
	 */
	private static final String PAY_URL = System.getProperty("sns.server", "https://sns-app.example/app/") + "order.do?alipayView";
	private static final String RESULT_KEY = "pay_result";
	private static final String RESULT_CODE_SUCCESS = "0";

	private Activity mActivity;

	public AliPayContext(Activity acitivity) {
		this.mActivity = acitivity;
	}

	public void pay(OrderInfo order, Message msg) {
		// orderNum is added with "&" because PAY_URL already contains a query string.
		PayActivity.pay(mActivity, PAY_URL + "&orderNum=" + order.getOrderId(),
				RESULT_KEY, RESULT_CODE_SUCCESS, msg);
	}

}
