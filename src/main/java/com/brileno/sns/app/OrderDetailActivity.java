/*
 * Shows a submitted order, lets the user pick one of the payment buttons the order allows, and
 * reports the outcome back to whoever opened it. preview packs the order and an optional callback
 * Message into the launching Intent. onCreate reads them back, closes at once if the order is
 * missing, and fills the views through updateOrderInfo. A payment button hands the order to
 * PayManager with a Message aimed at the local handler, which routes the result to onPayDone. On
 * success the screen broadcasts that the order was paid, finishes, and sends the caller's callback
 * through its replyTo messenger.
 */
package com.brileno.sns.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.data.BillingUtils;
import com.brileno.sns.app.data.OrderInfo;
import com.brileno.sns.app.data.OrderItemInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.PayManager;
import com.brileno.sns.app.utils.Utils;

public class OrderDetailActivity extends BaseActivity implements View.OnClickListener {
    
    private static final String EXTRA_ORDER = "order";
    private static final String EXTRA_CALLBACK = "callback";
    
    private static final int EVENT_PAY = 1;
    
    private TextView detailView;
    private TextView infoView;
    
    private OrderInfo mOrderInfo;
    /**
     * Caller's message from the launch Intent, or null when none was passed. On success it is sent
     * unchanged through its replyTo, so the caller must set replyTo before launching, as the order
     * methods of OrderHandler do.
     */
    private Message mCallback;
    
    /**
     * The order travels as a Serializable extra, because onCreate reads it back with
     * getSerializableExtra. The callback travels as a Parcelable Message.
     */
    public static void preview(Context context, OrderInfo orderInfo, Message callback) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER, orderInfo);
        intent.putExtra(EXTRA_CALLBACK, callback);
        context.startActivity(intent);
    }
    
    /**
     * Built with the no-argument constructor while the activity is created, so it uses the main
     * thread's Looper and onPayDone runs on the UI thread.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_PAY:
                    onPayDone((AsyncResult)msg.obj);
                    break;
            }
        }
        
    };
    
    /**
     * A non-null result.result counts as a failure and its text is shown as a toast, leaving this
     * screen open for another try. A null result.result counts as success.
     */
    protected void onPayDone(AsyncResult result) {
        if (result.result != null) {
            Utils.toast(this, result.result.toString(), Toast.LENGTH_SHORT);
        } else {
            Utils.toast(this, R.string.result_pay_success, Toast.LENGTH_SHORT);
            sendBroadcast(new Intent("com.brileno.sns.app.ORDER_PAID"));
            finish();
            // finish() only schedules the close, so the callback below is still delivered in this
            // same call.
            if (mCallback != null) {
                try {
                    mCallback.replyTo.send(mCallback);
                } catch (RemoteException e) {
                }
            }
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mOrderInfo = (OrderInfo)getIntent().getSerializableExtra(EXTRA_ORDER);
        if (mOrderInfo == null) {
            finish();
            return;
        }
        
        // May be null when preview was called without a callback; onPayDone checks for that.
        mCallback = getIntent().getParcelableExtra(EXTRA_CALLBACK);
        
        setContentView(R.layout.order_info);
        
        detailView = (TextView)findViewById(R.id.order_detail);
        infoView = (TextView)findViewById(R.id.order_info);
        
        findViewById(R.id.alipay_action).setOnClickListener(this);
        findViewById(R.id.shenzhou_action).setOnClickListener(this);
        findViewById(R.id.tencent_action).setOnClickListener(this);
        findViewById(R.id.huafubao_action).setOnClickListener(this);
        
        TextView hotLine = (TextView)findViewById(R.id.hot_line);
        hotLine.setText(getString(R.string.hot_line, getString(R.string.tel_num)));
        hotLine.setOnClickListener(this);
                
        updateOrderInfo();
    }
    
    /**
     * Back asks for confirmation instead of closing at once. If the user cancels, no callback is
     * sent.
     */
    @Override
    public void onBackPressed() {
        confirmToCancel();
    }
    
    private void confirmToCancel() {
        ConfirmDialog confirmDialog = new ConfirmDialog(this, 0, R.string.confirm_cancel_order, new ConfirmDialog.ConfirmListener() {
            
            @Override
            public void onResultSet(int resultFlag, boolean isOk) {
                if (isOk) {
                    finish();
                }
            }
        });
        confirmDialog.setCancelable(true);
        confirmDialog.setYesString(R.string.confirm_cancel_pay);
        confirmDialog.setNoString(R.string.confirm_goon);
        confirmDialog.show();
    }
    
    /**
     * Joins the item titles with newlines and counts them. For example, items titled "A" and "B"
     * give "A\nB" and a count of 2. With a null or empty item array, details stays null, which
     * clears the detail view, and the count shown is 0.
     */
    private void updateOrderInfo() {
        OrderItemInfo[] items = mOrderInfo.getDetail();
        int count = 0;
        String details = null;
        
        if (items != null && items.length > 0) {
            count = items.length;
            for (OrderItemInfo item : items) {
                if (details == null) {
                    details = item.getTitle();
                } else {
                    details = details + "\n" + item.getTitle();
                }
            }
        }
        detailView.setText(details);
        
        // The price resource is formatted with the item count and the order total, then rendered
        // as HTML.
        infoView.setText(Html.fromHtml(getString(R.string.label_order_price, count, mOrderInfo.getTotal())));
        
        // pay function bits: 1 alipay, 2 tencent, 4 shenzhou, 8 huafubao
        boolean alipayEnabled = BillingUtils.isEndued(mOrderInfo.getPayFunc(), 1);
        boolean tencentEnabled = BillingUtils.isEndued(mOrderInfo.getPayFunc(), 2);
        boolean shenzhouEnabled = BillingUtils.isEndued(mOrderInfo.getPayFunc(), 4);
        boolean huafubaoEnabled = BillingUtils.isEndued(mOrderInfo.getPayFunc(), 8);
        
        // GONE rather than INVISIBLE, so hidden payment buttons take no space. Their click
        // listeners from onCreate stay attached either way.
        findViewById(R.id.alipay_action).setVisibility(alipayEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.tencent_action).setVisibility(tencentEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.shenzhou_action).setVisibility(shenzhouEnabled ? View.VISIBLE : View.GONE);
        findViewById(R.id.huafubao_action).setVisibility(huafubaoEnabled ? View.VISIBLE : View.GONE);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.hot_line:
                startHotline();
                break;
            case R.id.alipay_action:
            case R.id.tencent_action:
            case R.id.shenzhou_action:
            case R.id.huafubao_action:
            	// All four payment buttons share this path. The view id tells PayManager which
            	// method was chosen. Each click obtains a fresh EVENT_PAY message, so the result
            	// comes back to onPayDone.
            	PayManager.getInstance().pay(v.getId(), this, mOrderInfo, handler.obtainMessage(EVENT_PAY));
                break;
        }
    }
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call. If no
     * app can handle the Intent, the exception is caught and the tap does nothing.
     */
    private void startHotline() {
    	Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.tel_num)));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
        }
    }
    
}
