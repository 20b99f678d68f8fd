/*
 * Screen for buying a chosen quantity of a priced service. onCreate shows a progress dialog and
 * requests the service details through ConnectionManager; the reply comes back as a Message to the
 * handler. The loaded ServicePayBean sets the unit price and the item id. The count text view
 * holds the quantity, from 1 to 50, and is the single source for both the price summary and the
 * order string. Submitting passes "id*count" to OrderHandler, and its reply opens the paid-service
 * list and closes this screen.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.ServicePayBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.utils.Utils;

import org.json.JSONObject;

public class QQServiceBuyActivity extends BaseActivity {
	
	private static final int EVENT_QQ_SERVICE_LOADED = 1;
	
	private ProgressDialog mProgressDialog;
	
	private ServicePayBean mServiceInfo;
	private TextView countView;
	private TextView countSummary;
	
	private OrderHandler mOrderHandler;
	
	/**
	 * The handler runs on the thread that created the activity, so the load result can touch views
	 * directly; the dialog is dismissed only after the result has been applied.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            	case EVENT_QQ_SERVICE_LOADED:
            	{
            		onQQServiceLoaded((AsyncResult) msg.obj);
            		dismissProgressView();
            	}
            	break;
            
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.qq_service_bug);
    	mOrderHandler = new OrderHandler(this);
    	
		countView = (TextView) findViewById(R.id.service_count);
		countSummary = (TextView) findViewById(R.id.summary_count);
		// The quantity starts at 1, and every reader parses it back with Integer.parseInt, so this
		// view must only ever hold a plain integer.
		countView.setText(String.valueOf(1));
    	updateCountSummary();
    	loadQQServiceInfo();
    	
	}
    
    /**
     * Total is count times unit price: with count 3 and price 2.5 the label gets 7.5. Until the
     * service info loads, the label shows 0.0.
     */
    private void updateCountSummary(){
    	int count = Integer.parseInt(countView.getText().toString());
    	if(mServiceInfo == null) {
    		countSummary.setText(Html.fromHtml(getString(R.string.label_qq_order_price, 0.0f)));
    	} else {
    		countSummary.setText(Html.fromHtml(getString(R.string.label_qq_order_price, count * mServiceInfo.getPrice())));
    	}
    	
	}
    
    /**
     * On a parse failure a toast is shown and mServiceInfo stays null, which leads to the screen
     * closing below.
     */
    protected void onQQServiceLoaded(AsyncResult result) {
    	if(LianaiApp.getInstance().checkResponse(result)){
    		JSONObject jsonObject = LianaiApp.getInstance().handleResponse(result);
    		if(jsonObject != null) {
    			try {
    				mServiceInfo = new ServicePayBean(jsonObject.getJSONObject("result"));
    			} catch(Exception e) {
    				Utils.toast(this, R.string.error_msg_exception, Toast.LENGTH_SHORT);
    			}
    		}
    	}
    	// Without service info there is no price or id to order, so a failed request, null JSON or
    	// parse error closes the screen.
    	if(mServiceInfo != null) {
    		updateCountSummary();
    	} else {
    		finish();
    	}
    }
    
    private void showProgressView() {
        // The dialog is created lazily; dismissing it clears the field, so the next show builds a
        // fresh one.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.show();
    }
    
    private void dismissProgressView() {
        if ((mProgressDialog != null) && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    private void loadQQServiceInfo() {
    	showProgressView();
    	// The request carries an empty Bundle, and the result is delivered as
    	// EVENT_QQ_SERVICE_LOADED to the handler above.
    	ConnectionManager.getInstance().requestAsync("service.do?buyAddQQ", new Bundle(), handler.obtainMessage(EVENT_QQ_SERVICE_LOADED));
    }
    
    public void onClick(View v){
        switch (v.getId()) {
        	case R.id.back_btn:
        		finish();
        		break;
        	case R.id.count_reduce:
        		reduceCount();
        		break;
        	case R.id.count_increase:
        		increaseCount();
        		break;
        	case R.id.submit_order:
        		submit();
        		break;
        }
    }
    
    private void reduceCount() {
    	int count = Integer.parseInt(countView.getText().toString());
    	// The lower bound is 1: pressing reduce at 1 leaves the count and summary unchanged.
    	if(count > 1) {
    		countView.setText(String.valueOf(--count));
    		updateCountSummary();
    	}
    }
    
	private void increaseCount() {
		int count = Integer.parseInt(countView.getText().toString());
    	// The upper bound is 50: at 50 an increase does nothing, and at 49 it sets 50 and
    	// recomputes the total.
    	if(count < 50) {
    		countView.setText(String.valueOf(++count));
    		updateCountSummary();
    	}
	}

	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity's window.
        dismissProgressView();
    }

	private void submit() {
		// Submitting is ignored until the service info has loaded. The order string joins the id
		// and the quantity, so id 7 with count 3 gives "7*3".
		if(mServiceInfo != null){
			mOrderHandler.orderService(mServiceInfo.getId() + "*" + countView.getText(), 
					new Handler(){
						@Override
						public void handleMessage(Message msg) {

							// The reply handler does not inspect the message, so any reply from
							// OrderHandler leads to the paid list and closes this screen.
							Intent intent = new Intent(QQServiceBuyActivity.this, ServicePaidList.class);
		    				startActivity(intent);
		    				finish();
						}
					}.obtainMessage());
		}
		
	}
}
