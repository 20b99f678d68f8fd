/*
 * Starts a payment and turns the server's reply into either the pay screen or a failure message.
 * pay shows a progress dialog and posts "pay.do" with the order number, attaching the caller's
 * Message to the reply message. The reply is handled on the main looper: onPaySubmitted reads
 * "payurl" and opens PayActivity, or sends a failure string to the caller.
 */
package com.brileno.sns.app.mgr;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.brileno.sns.app.LianaiApp;
import com.brileno.sns.app.PayActivity;
import com.brileno.sns.app.ProgressDialog;
import com.brileno.sns.app.R;
import com.brileno.sns.app.data.OrderInfo;
import com.brileno.sns.app.http.AsyncResult;

import org.json.JSONObject;

public class TencentPayContext {
	private static final String RESULT_KEY = "pay_result";
	private static final String RESULT_CODE_SUCCESS = "0";
	private Activity mActivity;
	private ProgressDialog mProgressDialog;
	private Handler handler = new Handler(Looper.getMainLooper())  {
		public void handleMessage(android.os.Message msg) {
			// Whatever the what code, the dialog is dismissed.
			if (msg.what == 1) {
				onPaySubmitted((AsyncResult)msg.obj);
			}
			dismissProgressView();
		};
	};
	
	public TencentPayContext (Activity acitivity) {
		mActivity = acitivity;
	}
	
	private void showProgressView() {
        if (mProgressDialog == null) {
        	mProgressDialog = new ProgressDialog(mActivity);
        }
        if (!mProgressDialog.isShowing()) {
        	mProgressDialog.show();
        }
    }

    private void dismissProgressView() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
        	mProgressDialog.dismiss();
        	// Cleared so that the next showProgressView creates a new dialog.
        	mProgressDialog = null;
        }
    }
    
    protected void onPaySubmitted(AsyncResult res) {
    	String url = null;
    	if (LianaiApp.getInstance().checkResponse(res)) {
    		JSONObject obj = LianaiApp.getInstance().handleResponse(res);
    		if (obj != null) {
    			try {
	        		url = obj.getString("payurl"); 
	        	} catch (Exception e) {
	        	}
    		}
        }
    	
    	// The caller's Message that pay attached with obtainMessage(1, msg) comes back here as
    	// userObj.
    	Message msg = (Message)res.userObj;
    	if (!TextUtils.isEmpty(url)) {
    		PayActivity.pay(mActivity, url, RESULT_KEY, RESULT_CODE_SUCCESS, msg);
    	} else {
    		// A failure arrives as a result string with a null error, so the caller sees no
    		// exception.
    		AsyncResult.forMessage(msg, mActivity.getString(R.string.result_pay_fail), null);
			msg.sendToTarget();
    	}
    }

	public void pay(OrderInfo info, Message msg) {
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				showProgressView();				
			}
		});
		
		Bundle bundle = new Bundle();
		bundle.putString("orderNum", String.valueOf(info.getOrderId()));
		ConnectionManager.getInstance().requestAsync("pay.do", bundle, handler.obtainMessage(1, msg));
	}
}
