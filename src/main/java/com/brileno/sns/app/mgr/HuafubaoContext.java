/*
 * Runs a Huafubao payment. It shows a progress dialog, asks the server for the order's payment
 * fields, and hands them to the Huafubao SDK. The outcome goes to the caller's Message. pay sends
 * a message with what=1 to handler, with the caller's Message as its obj. The handler receives it
 * as an AsyncResult and reads the caller's Message back from userObj.
 */
package com.brileno.sns.app.mgr;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.ProgressDialog;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.OrderInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.umpay.huafubao.Huafubao;
import com.umpay.huafubao.HuafubaoListener;

import java.util.HashMap;

import org.json.JSONObject;

public class HuafubaoContext {

	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Bound to the main looper, so the dialog work and onPaySubmitted run on the UI thread. The
	 * dialog is dismissed for every message, not only for what=1.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				onPaySubmitted((AsyncResult) msg.obj);
			}
			dismissProgressView();
			
		}
	};

	public HuafubaoContext(Activity acitivity) {
		this.mActivity = acitivity;
	}

	private void showProgressView() {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(mActivity);
		}
		if (!mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	/**
	 * Clearing the reference makes the next showProgressView build a fresh dialog.
	 */
	private void dismissProgressView() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}

	/**
	 * Every failure path sends the pay-fail string to the caller. A successful result is sent with
	 * a null obj.
	 */
	protected void onPaySubmitted(AsyncResult result) {
		final Message callback = (Message) result.userObj;
		boolean needRequest = false;
		
		HuafubaoListener huafubaoListener = new HuafubaoListener() {
			
			@Override
			public void onResult( String arg0, String arg1) {
				if (callback != null) {
		            // Only the result code "0" counts as success. Any other code is reported as a
		            // payment failure.
		            if ("0".equals(arg0)) {
		                AsyncResult.forMessage(callback, null, null);
		            } else {
		            	AsyncResult.forMessage(callback, mActivity.getString(R.string.result_pay_fail), null);
		            }
		            callback.sendToTarget();
		        }

			}

			@Override
			public boolean onError(int arg0,String arg1) {
				if (callback != null) {
					AsyncResult.forMessage(callback, mActivity.getString(R.string.result_pay_fail), null);
					callback.sendToTarget();
				}
				return false;
			}
		};
		Huafubao huafubao = new Huafubao(mActivity, huafubaoListener);
		HashMap<String, String> map = new HashMap<String, String>();
		// All eight fields are required. If any one is missing, getString throws, needRequest
		// stays false, and the caller is told the payment failed.
		if (LianaiApp.getInstance().checkResponse(result)) {
			JSONObject response = LianaiApp.getInstance().handleResponse(result);
			if (response != null) {
				try {
					map.put("merId", response.getString("merId"));
					map.put("goodsId", response.getString("goodsId"));
					map.put("orderId", response.getString("orderId"));
					map.put("merDate", response.getString("merDate"));
					map.put("amount", response.getString("amount"));
					map.put("merPriv", response.getString("merPriv"));
					map.put("expand", response.getString("expand"));
					map.put("goodsInf", response.getString("goodsInf"));
					needRequest = true;
				} catch (Exception e) {
				}
			}
		}
		
		if (!needRequest) {
			if(callback != null){
				AsyncResult.forMessage(callback, mActivity.getString(R.string.result_pay_fail), null);
				callback.sendToTarget();
			}
			return;
		}
		// Starts the SDK flow. The outcome later arrives through huafubaoListener.
		huafubao.setRequest(map);
	}

	/**
	 * Called from PayManager's background thread, so the dialog has to be shown through
	 * runOnUiThread.
	 */
	public void pay(OrderInfo order, final Message callback) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showProgressView();
			}
		});
		Bundle params = new Bundle();
		params.putString("orderNum", String.valueOf(order.getOrderId()));

		// The server response comes back to handler as what=1, which routes it to onPaySubmitted.
		ConnectionManager.getInstance().requestAsync("order.do?huafubaoView", params, handler.obtainMessage(1, callback));
	}
}
