/*
 * Submits an order request to the server and opens the order detail screen for the order that
 * comes back. orderGift and orderService each show a progress dialog and point the caller's
 * callback at a Messenger for its own Handler. They then send the request through
 * ConnectionManager with an EVENT_SUBMIT_ORDER message carrying that callback. handleMessage
 * receives the reply, passes it to onOrderSubmitted, and then hides the dialog.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.brileno.sns.app.data.OrderInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.OrderBean;
import com.brileno.sns.app.mgr.ConnectionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderHandler extends Handler {

    private static final int EVENT_SUBMIT_ORDER = 1;

    private final Context mContext;

    /**
     * Created lazily and set back to null after dismissal, so the next request builds a new
     * dialog.
     */
    private ProgressDialog mProgressDialog;

    public OrderHandler(Context context) {
        mContext = context;
    }

    private void showProgressView() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
        }
        mProgressDialog.show();
    }

    private void dismissProgressView() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    @Override
    public void handleMessage(Message msg) {

        switch (msg.what) {
            case EVENT_SUBMIT_ORDER:
                onOrderSubmitted((AsyncResult) msg.obj);
                // Runs after onOrderSubmitted whatever path it took, including its early returns.
                dismissProgressView();
                break;
        }
    }

    /**
     * Stops silently if the app-level checks reject the response or the JSON has no "result"
     * object. The Message in response.userObj becomes the detail screen's callback.
     */
    protected void onOrderSubmitted(AsyncResult response) {
        if (!LianaiApp.getInstance().checkResponse(response))
            return;

        JSONObject result = LianaiApp.getInstance().handleResponse(response);
        if (result == null) {
            return;
        }

        try {
            OrderBean order = new OrderBean(result.getJSONObject("result"));
            OrderDetailActivity.preview(mContext, new OrderInfo(order), (Message) response.userObj);
        } catch (JSONException e) {
        }
    }

    public void orderGift(String giftid, String userid, Message callback) {
        showProgressView();
        if (callback != null) {
            // 支付完成后通过 Messenger 把回调消息发回调用方
            callback.replyTo = new Messenger(callback.getTarget());
        }
        Bundle params = new Bundle();
        params.putString("giftid", giftid);
        params.putString("userid", userid);
        // The caller's callback rides along as the obj of the EVENT_SUBMIT_ORDER message.
        ConnectionManager.getInstance().requestAsync("order.do?applyPayGift", params, obtainMessage(EVENT_SUBMIT_ORDER, callback));
    }

    public void orderService(String commodityIds, Message callback) {
        showProgressView();
        if (callback != null) {
            // 支付完成后通过 Messenger 把回调消息发回调用方
            callback.replyTo = new Messenger(callback.getTarget());
        }
        Bundle params = new Bundle();
        params.putString("ids", commodityIds);
        ConnectionManager.getInstance().requestAsync("order.do", params, obtainMessage(EVENT_SUBMIT_ORDER, callback));
    }

}
