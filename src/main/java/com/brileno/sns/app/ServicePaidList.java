/*
 * Lists services the user has already paid for. The adapter is seeded from the
 * "cache_services_paid" cache, the refresh view loads "service.do?my", and each non-null refresh
 * result replaces that cache. Unlike ServiceList, creation always calls refresh(), even when
 * cached rows exist.
 */
package com.brileno.sns.app;

import android.os.Bundle;
import android.view.View;

import com.brileno.sns.app.adapter.PaidServiceAdapter;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;

import org.json.JSONObject;

public class ServicePaidList extends BaseListActivity {
    
    private PaidServiceAdapter mServiceAdapter;
    
    private RefreshListView mRefreshListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_list_paid);
        mServiceAdapter = new PaidServiceAdapter(this);
        mServiceAdapter.restoreCache(UserInfoSettings. getCurrentUserInfo("cache_services_paid"));
        mRefreshListView = (RefreshListView) findViewById(R.id.refresh_root);
        mRefreshListView.setAdapter(mServiceAdapter);
        mRefreshListView.setRequestAction("service.do?my");
        mRefreshListView.setEventHandler(new AbsRefreshView.EventHandler() {
            
            @Override
            public void onRefresh(JSONObject data) {
                // A null result keeps the old cache so the next launch still has rows to show.
                if (data!=null) {
                    UserInfoSettings. setCurrentUserInfo("cache_services_paid",data.toString());
                }
            }
            
            @Override
            public void onLoadMore(JSONObject listData) {
                
            }
        });
        mRefreshListView.refresh();
    }
    
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.back_btn:
            finish();
            break;
        default:
            break;
        }
    }
    
}
