/*
 * Shows recommended users one at a time as a card with avatar, name, age, last-visit time and
 * badges, and lets the user like or skip each one until a daily limit is reached. Asynchronous
 * "recommend.do" replies arrive on the handler and are appended to recommendUsers. The head of
 * that list is what refresh() displays, and refresh() also saves it under "cache_recommend" so
 * onCreate can restore it. Skipping, or a finished like, calls displayNext, which drops the head,
 * raises the stored daily count and asks for more users when fewer than three remain. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, reacts to cache resets, likes
 * made elsewhere, profile changes and connectivity changes.
 */
package com.brileno.sns.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brileno.sns.app.data.Cache;
import com.brileno.sns.app.data.UserInfo;
import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.editor.Rotate3dAnimation;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.http.bean.UserBean;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs inside a parent activity: back presses, the filter, search, billing and profile screens are
 * all reached through getParent().
 */
public class RecommendActivity extends BaseActivity {
    /**
     * The handler casts msg.obj to AsyncResult for every one of these message codes.
     */
    private static final int WHAT_ATTENTION = 2;
    private static final int WHAT_ICON_LOADED = 3;
    private static final int WHAT_TIP = 4;
    
    private ConnectionManager mConnectionManager;

    private View lastVisitContainer, choosePannel, refreshPannel, infoPannel;
    private ImageView container, progressView, vipView, certView;
    private TextView mLastVisitTime, mName, mAge;
    private Button refreshBtn;
    /**
     * True while a recommend.do request or its prefer-wifi dialog is pending. loadRecommend
     * refuses to start another request, and refresh hides the refresh button while it is set.
     */
    private boolean loading = false;
    private boolean liking = false;
    /**
     * Start angle of the next card flip. It alternates between 0 and 180 because onAnimationEnd
     * adds 180 modulo 360.
     */
    private float degree = 0.0f;

    /**
     * Flip duration in milliseconds.
     */
    private static final long ANIM_TIME = 800;

    private static final int WHAT_LOAD_RECOMMEND = 1;

    /**
     * INIT becomes LOADED after a successful load over mobile data, and LOADED becomes NOTIFIED
     * when the prefer-wifi dialog is shown. Only a connectivity broadcast resets it to INIT, so
     * the dialog appears at most once between connectivity changes.
     */
    private enum MOBILE_NOTIFY_STATE { 
        INIT, LOADED, NOTIFIED 
    };
    private MOBILE_NOTIFY_STATE notifyState = MOBILE_NOTIFY_STATE.INIT; 

    /**
     * Queue of users to show. Index 0 is the card on screen, and new results are appended at the
     * end.
     */
    private List<UserBean> recommendUsers = new ArrayList<UserBean>();

    /**
     * A no-argument Handler binds to the looper of the thread that creates the activity, so every
     * case below runs on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            AsyncResult result;
            String url;
            Bitmap bitmap;
            switch (msg.what) {
                case WHAT_LOAD_RECOMMEND:
                    // Cleared first so that refresh and preloadIfNeed below see no outstanding
                    // request and may show the refresh button or start the next request.
                    loading = false;
                    // Size before this reply, used to tell whether the card was empty while
                    // waiting.
                    int countBefore = recommendUsers.size();
                    boolean loadCache = false;
                    result = (AsyncResult) msg.obj;
                    // Parsing happens only when checkResponse accepts the result. Its second
                    // argument is true only when nothing was queued before this reply.
                    if (LianaiApp.getInstance().checkResponse(result, countBefore == 0)) {
                        JSONObject resultObj = LianaiApp.getInstance().handleResponse(result);
                        // True only when a results array was parsed and its users appended.
                        loadCache = onRecommendInfoGot(resultObj);
                        boolean mobile = ( Utils.currentNetworkType(RecommendActivity.this) == ConnectivityManager.TYPE_MOBILE );
                        // Only a successful load while on mobile data arms the prefer-wifi dialog
                        // for the next loadRecommend.
                        if (loadCache && mobile) {
                            if (notifyState == MOBILE_NOTIFY_STATE.INIT) {
                                notifyState = MOBILE_NOTIFY_STATE.LOADED;
                            }
                        }
                    }
                    
                    // An empty card must be redrawn, either to show the new head or, if nothing
                    // arrived, to swap the progress view for the refresh button now that loading
                    // is false. A visible card is left as it is.
                    if (countBefore == 0) {
                        refresh();
                    }
                    // The chain of requests continues only if this reply added users, so an empty
                    // results array stops it. For example, 0 queued plus 2 received gives 2 < 3,
                    // so preloadIfNeed fetches again.
                    if (loadCache && recommendUsers.size() > countBefore) {
                        preloadIfNeed();
                    }
                    break;
                case WHAT_ATTENTION:
                    liking = false;
                    result = (AsyncResult) msg.obj;
                    // The return value is ignored, so the card can still advance below when the
                    // like request failed.
                    LianaiApp.getInstance().checkResponse(result);
                    // userObj holds the id the like was sent for. The card advances only if that
                    // user is still the head, because a skip or a FRIENDS_LIKED broadcast may
                    // already have moved past them.
                    if (recommendUsers.isEmpty() || recommendUsers.get(0).getUserId().equals(result.userObj)) {
                        displayNext();
                    }
                    break;
                case WHAT_ICON_LOADED:
                    result = (AsyncResult) msg.obj;
                    // Only the icon whose URL matches the head's avatar is drawn. Icons for later
                    // users are not shown now; setIcon looks them up with Cache.load(url) once
                    // those users reach the head.
                    if (!recommendUsers.isEmpty() && result.result != null) {
                        url = recommendUsers.get(0).getAvatarUrl();
                        if (url != null && url.equals(result.userObj)) {
                            bitmap = BitmapUtils.decodeByteArray((byte[])result.result,
                                    BitmapUtils.VIEW_ICON_SIZE);
                            if (bitmap != null) {
                                container.setImageBitmap(bitmap);
                            }
                        }
                    }
                    break;
                case WHAT_TIP:
                    result = (AsyncResult) msg.obj;
                    // userObj carries the show flag that checkTip passed in.
                    updateTip((byte[]) result.result, (Boolean) result.userObj);
                    break;
            }
        };
    };
    
    /**
     * Without a figureurl, the tip is shown when show is true. Otherwise the large version of the
     * user's own icon is loaded asynchronously, and updateTip decides.
     */
    private void checkTip(boolean show) {
        String figureUrl = UserInfoSettings
                .getCurrentUserInfo("figureurl");
        if (figureUrl == null) {
            if (show) {
                findViewById(R.id.tip).setVisibility(View.VISIBLE);
            }
        } else {
            String url = BitmapUtils.getBigIconByMid(figureUrl);
            Cache.load(url, handler.obtainMessage(WHAT_TIP, show));
        }
    }
    
    @Override
    public void onBackPressed() {
        getParent().onBackPressed();
    }

    /**
     * Hides the tip when the user's own icon decodes with either side of at least 250 px. For
     * example, 300x200 hides it, while 200x200 with show true makes it visible. When bytes are
     * null or too small, show false leaves the tip's visibility unchanged.
     */
    protected void updateTip(byte[] bytes, boolean show) {
        if (bytes != null) {
            Bitmap bitmap = BitmapUtils.decodeByteArray(bytes, BitmapUtils.VIEW_ICON_SIZE);
            if (bitmap != null && (bitmap.getHeight() >= 250 || bitmap.getWidth() >= 250)) {
                findViewById(R.id.tip).setVisibility(View.GONE);
                return;
            }
        }
        if (show) {
            findViewById(R.id.tip).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the head's avatar synchronously. A cache hit that decodes is shown. A hit that
     * fails to decode falls back to the placeholder without refetching. A miss or a null URL shows
     * the placeholder and starts a fetch; loadIconIfNeed ignores a null URL.
     */
    private void setIcon() {
        if (recommendUsers.isEmpty()) {
            container.setImageBitmap(null);
        } else {
            String url = recommendUsers.get(0).getAvatarUrl();
            if (url != null) {
                byte[] bytes = Cache.load(url);
                if (bytes != null) {
                    Bitmap bitmap = BitmapUtils.decodeByteArray(bytes,
                            BitmapUtils.VIEW_ICON_SIZE);
                    if (bitmap == null) {
                        setDefaultIcon();
                    } else {
                        container.setImageBitmap(bitmap);
                        mBitmapCleaner.recycleBitmaps();
                        mBitmapCleaner.loopBitmap(bitmap);
                    }
                    return;
                }
            }
            setDefaultIcon();
            loadIconIfNeed(url);
        }
    }

    /**
     * The placeholder is chosen by the current user's own "sex" setting, which defaults to 0 when
     * unset, not by the recommended user's.
     */
    private void setDefaultIcon() {
        int sex = UserInfoSettings.getIntInfoForCurrentUser("sex", 0);
        if (sex == 0) {
            container.setImageBitmap(BitmapUtils.decodeResource(this,
                    R.drawable.tuijian_nan, BitmapUtils.VIEW_ICON_SIZE));
        } else {
            container.setImageBitmap(BitmapUtils.decodeResource(this,
                    R.drawable.tuijian_nv, BitmapUtils.VIEW_ICON_SIZE));
        }
    }

    /**
     * Flips the card 180 degrees from the current angle around its centre. The choose buttons are
     * disabled during the turn, but only when the window has focus, and are always re-enabled at
     * the end.
     */
    private void rotatoToNext() {
        float centerX = container.getWidth() / 2.0f;
        float centerY = container.getHeight() / 2.0f;
        Rotate3dAnimation rotation = new Rotate3dAnimation(degree, degree + 180, centerX, centerY, 0f, true);
        rotation.setDuration(ANIM_TIME);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (hasWindowFocus()) {
                    findViewById(R.id.choose_yes).setEnabled(false);
                    findViewById(R.id.choose_no).setEnabled(false);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                findViewById(R.id.choose_yes).setEnabled(true);
                findViewById(R.id.choose_no).setEnabled(true);

                // For example, 180 + 180 = 360, and 360 % 360 gives 0, so the next flip starts
                // from 0 again.
                degree = (degree + 180) % 360;
            }

        });
        rotation.setDegreeListener(new Rotate3dAnimation.DegreeListener() {
            
            // Guarantees that setIcon is posted only once per flip, even though this callback
            // fires on every frame past the threshold.
            private boolean executed;

            @Override
            public void onDegreeApply(float degree) {
                // Swap the image once, when the card has turned edge-on
                if (!executed) {
                    // For a flip starting at 0 this matches the second half of 0 to 180; for one
                    // starting at 180 it matches the second half of 180 to 360.
                    if ( (degree >= 90 && degree < 180)
                            || (degree >= 270 && degree < 360) ) {
                        executed = true;
                        // Posting defers setIcon out of the animation callback to a later turn of
                        // the handler's thread.
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                setIcon();
                            }
                            
                        });
                    }                   
                }
            }
            
        });
        container.startAnimation(rotation);
    }

    /**
     * After a cache reset, fetches the avatar of every queued user whose icon is no longer found
     * in Cache.
     */
    protected void reloadIcons() {
        for (UserBean info : recommendUsers) {
            loadIconIfNeed(info.getAvatarUrl());
        }
    }

    /**
     * Appends every parsed user but prefetches icons only while the daily count plus the user's
     * position is below the limit. For example, a non-VIP user at count 24 who receives 5 results
     * gets icons for positions 24 and 25 only. Returns false on a null object or a JSONException;
     * users appended before a malformed element stay in the list.
     */
    private boolean onRecommendInfoGot(JSONObject resultObj) {
        JSONArray results;
        try {
            if (resultObj != null) {
                results = resultObj.getJSONArray("results");
                UserBean recommendUser;
                int i = getDailyRecommendsCount();
                for (int j = 0; j < results.length(); j++) {
                    recommendUser = new UserBean(results.getJSONObject(j));
                    recommendUsers.add(recommendUser);
                    if (i < getMaxRecommend()) {
                        loadIconIfNeed(recommendUser.getAvatarUrl());
                    }
                    i++;
                }
                return true;
            }
        } catch (JSONException e) {
        }
        return false;
    }

    /**
     * A fetch starts only on a cache miss, and its reply carries the URL so the handler can match
     * it against the head.
     */
    private void loadIconIfNeed(String url) {
        if (url != null) {
            byte[] iconCache = Cache.load(url);
            if (iconCache == null) {
                Cache.load(url, handler.obtainMessage(WHAT_ICON_LOADED, url));
            }
        }
    }
    
    /**
     * Daily limit: 52 for VIP users, otherwise 26. showMaxDialog quotes the same numbers.
     */
    private int getMaxRecommend() {
        return UserInfoSettings.getBooleanInfoForCurrentUser("isVip", false) ? 52 : 26;
    }

    /**
     * Requests more users only while under the daily limit and with fewer than three queued.
     * Repeated calls are harmless because loadRecommend ignores them while loading.
     */
    private void preloadIfNeed() {
        if (getDailyRecommendsCount() < getMaxRecommend()) {
            if (recommendUsers.size() < 3) {
                loadRecommend();
            }
        }
    }

    /**
     * A user is counted as seen only when one was actually removed. With an empty list it still
     * preloads and redraws, which is how the refresh button triggers a new request.
     */
    private void displayNext() {
        if (!recommendUsers.isEmpty()) {
            recommendUsers.remove(0);
            int i = getDailyRecommendsCount();
            setDailyRecommendsCount(i + 1);
        }
        preloadIfNeed();
        refresh();
    }

    /**
     * Draws the card from the head of the queue, or the empty state when the queue is empty, and
     * keeps "cache_recommend" in step with what is shown.
     */
    private void refresh() {
        setIcon();
        if (recommendUsers.isEmpty()) {
            refreshPannel.setVisibility(View.VISIBLE);
            refreshBtn.setVisibility(loading ? View.GONE : View.VISIBLE);
            if (loading) {
                progressView.setVisibility(View.GONE);
                progressView.setVisibility(View.VISIBLE);
            } else {
                progressView.setVisibility(View.GONE);
            }
            choosePannel.setVisibility(View.GONE);
            infoPannel.setVisibility(View.GONE);
            lastVisitContainer.setVisibility(View.GONE);
            // Clearing the saved head stops restoreCache from bringing back a user who is no
            // longer queued.
            UserInfoSettings.setCurrentUserInfo("cache_recommend", null);
        } else {
            refreshPannel.setVisibility(View.GONE);
            UserBean info = recommendUsers.get(0);
            choosePannel.setVisibility(View.VISIBLE);
            infoPannel.setVisibility(View.VISIBLE);
            lastVisitContainer.setVisibility(View.VISIBLE);
            if (info.getLastVisitTime() > 0) {
                mLastVisitTime.setText(Utils.getOnLineTime(this, info.getLastVisitTime()));
            } else {
                mLastVisitTime.setText(R.string.default_last_visit);
            }
            
            mName.setText(info.getNickName());
            if (info.getAge() > 0) {
                mAge.setText(getString(R.string.age_text, info.getAge()));
            } else {
                mAge.setText(null);
            }
            vipView.setVisibility(info.isVip() ? View.VISIBLE : View.GONE);
            certView.setVisibility(info.isCert() ? View.VISIBLE : View.GONE);
            
            // Saving the head lets restoreCache show it immediately on the next onCreate, before
            // any request returns.
            UserInfoSettings.setCurrentUserInfo("cache_recommend", info.toCache());
        }
    }

    /**
     * On mobile data with the dialog armed, loading stays true while the dialog is open, so no
     * second request can start. Confirming clears loading and opens the search screen; declining
     * or cancelling sends the request after all.
     */
    private void loadRecommend() {
        if (!loading) {
            loading = true;
            if ( Utils.currentNetworkType(RecommendActivity.this) == ConnectivityManager.TYPE_MOBILE &&
                    notifyState == MOBILE_NOTIFY_STATE.LOADED) {
                notifyState = MOBILE_NOTIFY_STATE.NOTIFIED;
                ConfirmDialog confirm = new ConfirmDialog(this, 0, R.string.toast_prefer_wifi,
                        new ConfirmDialog.ConfirmListener() {

                            @Override
                            public void onResultSet(int tag, boolean confirmed) {
                                if (confirmed) {
                                    loading = false;
                                    gotoSearchActivity();
                                    // Redrawing after clearing loading brings back the refresh
                                    // button in place of the progress view.
                                    refresh();
                                } else {
                                    mConnectionManager.requestAsync("recommend.do", new Bundle(), 
                                            handler.obtainMessage(WHAT_LOAD_RECOMMEND));
                                }
                            }

                            @Override
                            public void onCancelled(int tag) {
                                mConnectionManager.requestAsync("recommend.do", new Bundle(), 
                                        handler.obtainMessage(WHAT_LOAD_RECOMMEND));
                            }
                        });
                confirm.setNoString(R.string.confirm_goon);
                confirm.setYesString(R.string.confirm_go_search);
                confirm.show();
            }
            else {
                mConnectionManager.requestAsync("recommend.do", new Bundle(), 
                        handler.obtainMessage(WHAT_LOAD_RECOMMEND));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recommend);

        container = (ImageView) findViewById(R.id.container_root);
        choosePannel = findViewById(R.id.choose_bar);
        refreshPannel = findViewById(R.id.refresh_pannel);
        infoPannel = findViewById(R.id.info_pannel);
        refreshBtn = (Button) findViewById(R.id.btn_refresh);
        progressView = (ImageView) findViewById(R.id.progress);
        vipView = (ImageView) findViewById(R.id.vip_icon);
        certView = (ImageView) findViewById(R.id.cert_icon);
        mLastVisitTime = (TextView) findViewById(R.id.last_visit);
        lastVisitContainer = findViewById(R.id.last_visit_container);
        mName = (TextView) findViewById(R.id.name);
        mAge = (TextView) findViewById(R.id.age);

        // This receiver must be unregistered in onDestroy, which is done there.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.brileno.sns.app.CACHE_RESET");
        filter.addAction("com.brileno.sns.app.FRIENDS_LIKED");
        filter.addAction("com.brileno.sns.app.USERINFO_CHANGED");
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(settingsListener, filter);
        
        mConnectionManager = ConnectionManager.getInstance();

        // Order matters: the restored head makes preloadIfNeed see one queued user, and
        // preloadIfNeed sets loading before refresh, so an empty card shows progress rather than
        // the refresh button.
        restoreCache();
        preloadIfNeed();
        refresh();

        checkTip(true);
    }
    
    /**
     * Restores at most one user. Unparseable JSON is ignored, and the list stays empty.
     */
    private void restoreCache() {
        String cacheUserInfo = UserInfoSettings
                .getCurrentUserInfo("cache_recommend");
        if (cacheUserInfo != null) {
            try {
                UserBean info = new UserBean(new JSONObject(cacheUserInfo));
                recommendUsers.add(info);
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Every card action except filter and the tip goes through isMaxRecommend, which both blocks
     * the action and shows the limit dialog once the daily count is reached.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_refresh:
            if (!isMaxRecommend()) {
                displayNext();
            }
            break;
        case R.id.filter:
            getParent().startActivity(new Intent(RecommendActivity.this, FilterActivity.class));
            break;
        case R.id.choose_no:
            if (!isMaxRecommend()) {
                StatService.trackCustomKVEvent(this,
                        "recommend_unlike", MtaEvent.getUserInfo());
                displayNext();
            }
            break;
        case R.id.choose_yes:
            if (!isMaxRecommend()) {
                attentionCurrent();
            }
            break;
        case R.id.action_info:
            if (!isMaxRecommend()) {
                gotoUserInfoActivity();
            }
            break;
        case R.id.tip:
            startActivity(new Intent("com.brileno.sns.app.SETTINGS"));
            break;
        case R.id.close_tip:
            findViewById(R.id.tip).setVisibility(View.GONE);
            break;
        }
    }

    /**
     * Per-user counter kept in UserInfoSettings. In this class only displayNext increments it, and
     * nothing here resets it.
     */
    private int getDailyRecommendsCount() {
        return UserInfoSettings.getIntInfoForCurrentUser(UserInfoSettings.CACHE_DAILY_COUNT_RECOMMENDS, 0);
    }

    private void setDailyRecommendsCount(int count) {
        UserInfoSettings.setCurrentUserInfo(UserInfoSettings.CACHE_DAILY_COUNT_RECOMMENDS, count);
    }

    /**
     * Has a side effect: when the limit is reached, it shows the limit dialog before returning
     * true.
     */
    private boolean isMaxRecommend() {
        if (getDailyRecommendsCount() >= getMaxRecommend()) {
            showMaxDialog();
            return true;
        }
        return false;
    }

    /**
     * VIP users get a single button that leads to search. Others can choose between buying VIP
     * through BillingList and going to search.
     */
    private void showMaxDialog() {
        ConfirmDialog confirmDialog;
        if (UserInfoSettings.getBooleanInfoForCurrentUser("isVip", false)) {
            confirmDialog =
                    new ConfirmDialog(RecommendActivity.this, 0,
                            getString(R.string.dialog_recommend_limited_vip, 52),
                            new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void onResultSet(int tag, boolean confirmed) {
                                    if (confirmed) {
                                        gotoSearchActivity();
                                    }
                                }

                            });
            confirmDialog.setChooseable(false);
            confirmDialog.setOkString(R.string.confirm_go_search);
        } else {
            confirmDialog =
                    new ConfirmDialog(RecommendActivity.this, 0,
                            getString(R.string.dialog_recommend_limited, 26, 52),
                            new ConfirmDialog.ConfirmListener() {

                                @Override
                                public void onResultSet(int tag, boolean confirmed) {
                                    if (confirmed) {
                                        getParent().startActivity(
                                                new Intent(RecommendActivity.this,
                                                        BillingList.class));
                                    } else {
                                        gotoSearchActivity();
                                    }
                                }
                            });
            confirmDialog.setYesString(R.string.confirm_buy_vip);
            confirmDialog.setNoString(R.string.confirm_go_search);
        }
        confirmDialog.show();
    }

    private void gotoUserInfoActivity() {
        UserInfoActivity.showUser(getParent(), new UserInfo(recommendUsers.get(0)));
        StatService.trackCustomKVEvent(this,
                "recommend_info", MtaEvent.getUserInfo());
    }

    private void gotoSearchActivity() {
        getParent().startActivity(new Intent(RecommendActivity.this, FilterActivity.class));
    }

    /**
     * With an empty queue this behaves like the refresh button and requests more users. Otherwise
     * the like is sent for the head, and its id is attached to the WHAT_ATTENTION message.
     */
    private void attentionCurrent() {
        if (recommendUsers.isEmpty()) {
            displayNext();
        }
        else if (!liking) {
            UserBean info = recommendUsers.get(0);
            boolean succ = LianaiApp.getInstance().attention(getParent(), new UserInfo(info),
                    handler.obtainMessage(WHAT_ATTENTION, info.getUserId()));
            // liking is set only when the attention request was actually sent. Otherwise, taps
            // remain possible. While it is set, further likes are ignored until WHAT_ATTENTION
            // arrives.
            if (succ) {
                liking = true;
                StatService.trackCustomKVEvent(this,
                        "recommend_like", MtaEvent.getUserInfo());
            }
        }
    }
    
    private BroadcastReceiver settingsListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String userId;
            if ("com.brileno.sns.app.CACHE_RESET".equals(intent.getAction())) {
                // An icon cache reset means queued avatars must be fetched again.
                reloadIcons();
            } else if ("com.brileno.sns.app.FRIENDS_LIKED".equals(intent.getAction())) {
                userId = intent.getStringExtra("user");
                if (!recommendUsers.isEmpty()) {
                    userId = intent.getStringExtra("user"); 
                    // Advances only when the liked user is the one currently shown; likes for
                    // other queued users leave the queue untouched.
                    if (userId != null && userId.equals(recommendUsers.get(0).getUserId())) {
                        displayNext();
                    }
                }
            } else if ("com.brileno.sns.app.USERINFO_CHANGED".equals(intent.getAction())) {
                checkTip(true);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                // Any connectivity change re-arms the mobile-data state machine from INIT.
                notifyState = MOBILE_NOTIFY_STATE.INIT;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(settingsListener);
    }
}
