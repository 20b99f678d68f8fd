/*
 * Opens the server's pay page for an order in PayActivity. It also passes the query key and value
 * that mark success.
 */
package com.brileno.sns.app.mgr;

import android.app.Activity;
import android.os.Message;

import com.brileno.sns.app.PayActivity;
import com.brileno.sns.app.data.OrderInfo;

public class ShenzhouContext {

	/**
	 * Built once when the class loads, so setting "sns.server" later has no effect here. The URL
	 * already contains "?", so the order is appended with "&". For example, order 42 gives
	 * "...order.do?payView&orderNum=42".
	 */
	private static final String PAY_URL = System.getProperty("sns.server", "https://sns-app.example/app/") + "order.do?payView";
	private static final String RESULT_CODE = "resultcode";
	private static final String RESULT_CODE_SUCCESS = "200";

	private Activity mActivity;

	public ShenzhouContext(Activity acitivity) {
		this.mActivity = acitivity;
	}

	public void pay(OrderInfo order, Message msg) {
		PayActivity.pay(mActivity, PAY_URL + "&orderNum=" + order.getOrderId(), 
				RESULT_CODE, RESULT_CODE_SUCCESS, msg);
	}

}
