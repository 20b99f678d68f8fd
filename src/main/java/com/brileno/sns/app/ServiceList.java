/*
 * Activity for choosing paid services to buy, in VIP or single-service mode depending on the
 * launching intent's action. The adapter is first filled from a cached JSON string kept under a
 * key for that mode. The refresh view then loads from that mode's request action, and each
 * non-null refresh result overwrites the cache. Tapping rows toggles their checked state and
 * recomputes the count and price line. Submitting joins the selected ids and hands them to
 * OrderHandler with a message whose handler opens ServicePaidList and closes this screen.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.ServiceAdapter;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.http.bean.ServicePayBean;
import com.brileno.sns.app.utils.Utils;

import java.util.List;

import org.json.JSONObject;

public class ServiceList extends BaseListActivity {

    /**
     * Only ACTION_VIP_SERVICE selects VIP mode; this action, any other action or none all give
     * single-service mode.
     */
    public static final String ACTION_SINGLE_SERVICE = "com.brileno.sns.app.SINGLE_SEVICE";

    public static final String ACTION_VIP_SERVICE = "com.brileno.sns.app.VIP_SEVICE";
    
    private OrderHandler mOrderHandler;
    
    private TextView orderInfoView;
    
    private ServiceAdapter mServiceAdapter;
    
    private RefreshListView mRefreshListView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_list);
        mOrderHandler = new OrderHandler(this);
        orderInfoView = (TextView) findViewById(R.id.order_info);
        TextView categoryView = (TextView) findViewById(R.id.category_service);
        TextView titleView = (TextView) findViewById(R.id.title);
        categoryView.setText(Html.fromHtml(getString(isVipService()?R.string.label_choose_service:R.string.label_select_service)));
        titleView.setText(isVipService()? R.string.title_buy_vip:R.string.title_buy_services);
        mServiceAdapter = new ServiceAdapter(this, !isVipService());
        // Separate cache keys per mode keep the VIP and single lists from overwriting each other.
        mServiceAdapter.restoreCache(UserInfoSettings. getCurrentUserInfo(isVipService()?"cache_vips":"cache_services"));
        mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
        mRefreshListView.setAdapter(mServiceAdapter);
        mRefreshListView.setRequestAction(isVipService()?"service.do?buyVip":"service.do?buySingle");
        mRefreshListView.setEventHandler(new AbsRefreshView.EventHandler() {
            
            @Override
            public void onRefresh(JSONObject data) {
                // A null result leaves the previous cache untouched.
                if (data!=null) {
                    UserInfoSettings. setCurrentUserInfo(isVipService()?"cache_vips":"cache_services",data.toString());
                }
                // In VIP mode the first row is checked after every refresh, giving a default
                // selection before the total is recomputed.
                if (isVipService() && mServiceAdapter.getCount()>0) {
                    mServiceAdapter.setChecked(mServiceAdapter.getItemId(0), true);
                }
                updateOrderInfo();
            }
            
            @Override
            public void onLoadMore(JSONObject data) {
                //empty
            }
        });
        // Which of refresh() and doRefresh() runs depends only on whether the cache produced any
        // rows.
        if(mServiceAdapter.getCount()==0){
            mRefreshListView.refresh();
        }else{
            mRefreshListView.doRefresh();
        }
        // Shows the count and total from the cached rows right away, before any network result
        // arrives.
        updateOrderInfo();
    }

    private boolean isVipService() {
        // Re-read from the intent on every call rather than stored.
        return ACTION_VIP_SERVICE.equals(getIntent().getAction());
    }

    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_btn:
            finish();
            break;
        case R.id.submit_order:
            submit();
            break;
        default:
            break;
        }
    }

    private void submit() {
        List<ServicePayBean> list = mServiceAdapter.getSelectedServices();
        // Builds a comma-joined id list; selected ids 3 and 7 give "3,7". Staying null means
        // nothing was selected.
        String ids = null;
        for (ServicePayBean service : list) {
            if (ids == null) {
                ids = String.valueOf(service.getId());
            } else {
                ids += "," + String.valueOf(service.getId());
            }
        }
        if (ids != null) {
            // The anonymous Handler binds to the thread running submit; when the message obtained
            // from it is handled, the paid list opens and this screen finishes.
            mOrderHandler.orderService(ids,
                    new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            startActivity(new Intent(ServiceList.this,ServicePaidList.class));
                            finish();
                        }
                        
                    }.obtainMessage());
        } else {
            Utils.toast(this, R.string.toast_select_service,0);
        }
    }
    
    private void updateOrderInfo(){
        List<ServicePayBean> selected = mServiceAdapter.getSelectedServices();
        // Float sum of the selected prices; two rows priced 9.9 and 19.9 give a count of 2 and a
        // total near 29.8, formatted by the string resource.
        float totle=0;
        for (ServicePayBean service : selected) {
            totle+=service.getPrice();
        }
        orderInfoView.setText(Html.fromHtml(getString(R.string.label_order_price, selected.size(),totle)));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        
        // Toggles by row id, not position, so the check follows the item.
        mServiceAdapter.setChecked(id, !mServiceAdapter.getChecked(id));
        updateOrderInfo();
    }


    
}
