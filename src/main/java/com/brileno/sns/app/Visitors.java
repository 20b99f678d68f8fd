/*
 * Shows two lists of visit records (people who visited the user and people the user visited) as
 * pages of a ViewPager kept in step with a TabContainer. Each page is a RefreshListView that first
 * shows the JSON cached from its last refresh, then fetches its own data. The per-list counts are
 * fetched separately through ConnectionManager. Their replies come back as Messages to the
 * handler, which parses them into the int fields and then calls updateVisitCount to redraw the
 * header labels and both tab badges. A broadcast of the new-visit action reloads only the visit-me
 * counts.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.brileno.sns.app.adapter.DefaultPagerAdapter;
import com.brileno.sns.app.adapter.VisitorsAdapter;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.AbsRefreshView;
import com.brileno.sns.app.editor.RefreshListView;
import com.brileno.sns.app.editor.TabContainer;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.VisitorCntBean;
import com.brileno.sns.app.mgr.ConnectionManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Visitors extends BaseActivity implements AdapterView.OnItemClickListener, ViewPager.OnPageChangeListener,
        TabContainer.TabSelectListener {
    /**
     * These what codes tell the handler which count request a reply belongs to; 1 is the visit-me
     * count and 2 is the I-visit count.
     */
    private static final int EVENT_LOAD_COUNT_VISITI = 1;
    private static final int EVENT_LOAD_COUNT_IVISIT = 2;
    private RefreshListView visitMeListView;
    private RefreshListView iVisitListView;
    private ViewPager vistorsViews;
    /**
     * Index 0 is the visit-me list and index 1 is the I-visit list; select, updateVisitCount and
     * the setNewCount calls all assume this order.
     */
    private List<View> tabViews = new ArrayList<View>();
    
    private TabContainer mTabContainer;
    
    /**
     * These stay 0 until the first successful count reply, so the labels show zeros at first.
     */
    private int visitMeToady, visitMeAll, visitMeNew;
    private int iVisitToady, iVisitAll, iVisitNew;

    /**
     * This handler is created in a field initializer on the main thread, so its replies are
     * handled on the main looper only after onCreate has returned and the views are assigned.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_LOAD_COUNT_VISITI: {
                    AsyncResult async = (AsyncResult) msg.obj;
                    // Counts are replaced only when checkResponse accepts the reply. On a rejected
                    // reply the previous values stay, but the labels are still redrawn.
                    if (LianaiApp.getInstance().checkResponse(async, false)) {
                        onVisitICountGot(LianaiApp.getInstance().handleResponse(async));
                    } 
                    updateVisitCount();
                    break;
                }
                case EVENT_LOAD_COUNT_IVISIT: {
                    AsyncResult async = (AsyncResult) msg.obj;
                    if (LianaiApp.getInstance().checkResponse(async, false)) {
                        onIVisitCountGot(LianaiApp.getInstance().handleResponse(async));
                    } 
                    updateVisitCount();
                    break;
                }
            }
        }
    };
    
    //---------Override Begin------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.visitors);
        
        // Both count requests start before any view exists; their replies cannot be handled until
        // onCreate finishes, because they arrive on this same main thread.
        loadVisitMeCount();
        loadIVisitCount();

        mTabContainer = (TabContainer) findViewById(R.id.tabs);
        mTabContainer.setTabSelectListener(this);

        vistorsViews = (ViewPager) this.findViewById(R.id.visit_views);
        
        //visit me 
        visitMeListView = (RefreshListView) LayoutInflater.from(this).inflate(R.layout.refresh_view, null);
        visitMeListView.setEmptyText(R.string.empty_visit_me);
        VisitorsAdapter visitMeAdapter = new VisitorsAdapter(this);
        // Fills the list from the JSON string saved by the last refresh, so the page has content
        // before the network answers.
        visitMeAdapter.restoreCache(UserInfoSettings.getCurrentUserInfo("cache_visit_me"));
        visitMeListView.setAdapter(visitMeAdapter);
        visitMeListView.getListView().setOnItemClickListener(this);
        // The request action string selects which list the RefreshListView fetches; the I-visit
        // list below uses its own action.
        visitMeListView.setRequestAction("look.do");
        visitMeListView.setEventHandler(new AbsRefreshView.EventHandler() {
            @Override
            public void onRefresh(JSONObject results) {
                // The cache is overwritten only with a non-null result, so a failed refresh keeps
                // the previous cache. Counts are reloaded after every refresh so the badges follow
                // the list.
                if (results != null) {
                    UserInfoSettings.setCurrentUserInfo("cache_visit_me", results.toString());
                }
                loadVisitMeCount();
            }

            @Override
            public void onLoadMore(JSONObject results) {
            }
        });
        tabViews.add(visitMeListView);
        
        //I visit
        iVisitListView = (RefreshListView) LayoutInflater.from(this).inflate(R.layout.refresh_view, null);
        iVisitListView.setEmptyText(R.string.empty_i_visit);
        VisitorsAdapter iVisitAdapter = new VisitorsAdapter(this);
        iVisitAdapter.restoreCache(UserInfoSettings.getCurrentUserInfo("cache_i_visit"));
        iVisitListView.setAdapter(iVisitAdapter);
        iVisitListView.getListView().setOnItemClickListener(this);
        iVisitListView.setRequestAction("look.do?ilook");
        iVisitListView.setEventHandler(new AbsRefreshView.EventHandler() {
            @Override
            public void onRefresh(JSONObject results) {
                if (results != null) {
                    UserInfoSettings.setCurrentUserInfo("cache_i_visit", results.toString());
                }
                loadIVisitCount();
            }

            @Override
            public void onLoadMore(JSONObject results) {
            }
        });
        tabViews.add(iVisitListView);
        
    	// Pages appear in tabViews order, which matches the tab indices 0 and 1.
    	vistorsViews.setAdapter(new DefaultPagerAdapter(tabViews));
        vistorsViews.setOnPageChangeListener(this);
        vistorsViews.setCurrentItem(0);
        
        // Marks the first tab and refreshes the visit-me list if its page number is 0; select also
        // redraws the counts.
        select(0);
        
        updateVisitCount();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brileno.sns.app.NITFY_NEW_VISIT");
        // Registered here and unregistered in onDestroy, so the receiver lives only as long as the
        // activity.
        registerReceiver(markerListener, filter);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unregisterReceiver(markerListener);
    }
    
    //---------Override End----------------------
    
    //---------Listeners Begin------------------
    private BroadcastReceiver markerListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the visit-me counts are refetched; the list itself is not refreshed by this
            // broadcast.
            if ("com.brileno.sns.app.NITFY_NEW_VISIT".equals(intent.getAction())) {
            	loadVisitMeCount();
            }
        }
    };
    //---------Listeners End--------------------
    
    //---------Network Begin--------------------
    private void loadVisitMeCount() {
        // The reply is delivered to handler as a Message with this what code and the AsyncResult
        // in obj.
        ConnectionManager.getInstance().requestAsync("look.do?lookiCount", new Bundle(), handler.obtainMessage(EVENT_LOAD_COUNT_VISITI));
    }
    
    private void loadIVisitCount() {
        ConnectionManager.getInstance().requestAsync("look.do?ilookCount", new Bundle(), handler.obtainMessage(EVENT_LOAD_COUNT_IVISIT));
    }
    
    /**
     * The label texts depend on the page shown: page 0 uses the visit-me fields and any other page
     * uses the I-visit fields. For example, on page 1 with iVisitToady 3, the today label is
     * today_ivisit formatted with 3. Both tab badges are set every time, whichever page is shown.
     */
    private void updateVisitCount() {
        TextView todayView = (TextView) this.findViewById(R.id.today_visitors);
        TextView allView = (TextView) this.findViewById(R.id.all_visitors);
        if (vistorsViews.getCurrentItem() == 0) {
            todayView.setText(getResources().getString(R.string.today_visitme, visitMeToady));
            allView.setText(getResources().getString(R.string.all_visitme, visitMeAll));
        } else {
            todayView.setText(getResources().getString(R.string.today_ivisit, iVisitToady));
            allView.setText(getResources().getString(R.string.all_ivisit, iVisitAll));
        }
        
        mTabContainer.setNewCount(0, visitMeNew);
        mTabContainer.setNewCount(1, iVisitNew);
    }
    
    /**
     * Reads the object under "result" into a VisitorCntBean. If the result is null or a
     * JSONException is thrown, the I-visit fields keep their old values.
     */
    protected void onIVisitCountGot(JSONObject result) {
        if (result != null) {
            try {
                JSONObject json = result.getJSONObject("result");
                if (json != null) {
                    VisitorCntBean bean = new VisitorCntBean(json);
                    iVisitToady = bean.getTodayCount();
                    iVisitAll = bean.getAllCount();
                    iVisitNew = bean.getNewCount();
                }
            } catch (JSONException e) {
            }
        }
    }
    
    /**
     * Parses like onIVisitCountGot, and on success also stores the total and reports whether there
     * are new visits.
     */
    protected void onVisitICountGot(JSONObject result) {
        if (result != null) {
            try {
                JSONObject json = result.getJSONObject("result");
                if (json != null) {
                    VisitorCntBean bean = new VisitorCntBean(json);
                    visitMeToady = bean.getTodayCount();
                    visitMeAll = bean.getAllCount();
                    visitMeNew = bean.getNewCount();
                    
                    // Saves the total under "visitors", then tells the app that new visits exist
                    // only when visitMeNew is above 0.
                    UserInfoSettings.setCurrentUserInfo("visitors", Integer.valueOf(visitMeAll));
                    LianaiApp.getInstance().notifyNewVisitState(visitMeNew > 0);
                }
            } catch (JSONException e) {
            }
        }
    }
    //---------Network End----------------------
    
    //---------Operates Begin-------------------
    private void select(int position) {
        // Position 0 or 1 updates the tab selection and refreshes that list only when its
        // getPageNumber() is 0. For any other position, only the counts are redrawn.
        switch (position) {
            case 0:
                mTabContainer.setSelection(0);
                if (visitMeListView.getPageNumber() == 0) {
                    visitMeListView.refresh();
                }
                break;
            case 1:
                mTabContainer.setSelection(1);
                if (iVisitListView.getPageNumber() == 0) {
                    iVisitListView.refresh();
                }
                break;
        }
        updateVisitCount();
    }
    
    public void onClick(View v) {
        // Only the back button is handled, and it closes the activity.
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener and cast the row's tag to UserInfo, so each row view must
        // carry one.
        UserInfo userInfo = (UserInfo) view.getTag();
        UserInfoActivity.showUser(this, userInfo);
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int position, float arg1, int arg2) {
    }

    @Override
    public void onPageSelected(int position) {
        // Fires when the user swipes or when onTabSelected moves the pager, so the tab selection
        // and the list refresh go through select in both cases.
        select(position);
    }

    @Override
    public void onTabSelected(int position) {
        // Moves the pager; the resulting onPageSelected then runs select for this position.
        vistorsViews.setCurrentItem(position);
    }
    //---------Operates End---------------------
    
}
