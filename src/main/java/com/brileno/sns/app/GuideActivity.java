/*
 * Shows a four-page swipeable introduction with a row of dot indicators, and lets the user log in
 * from it. onCreate decodes one drawable per page into the pager adapter and adds one dot per
 * page. onPageSelected keeps the dot for the current page highlighted. A login click shows a
 * progress dialog and gives LoginHelper a message obtained from this activity's handler. When that
 * message is handled, onLoginDone routes by login status to the main tabs, to registration, or to
 * a failure toast.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Toast;

import com.brileno.sns.app.adapter.DefaultPagerAdapter;
import com.brileno.sns.app.data.LoginInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.utils.BitmapUtils;
import com.brileno.sns.app.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends BaseActivity implements OnPageChangeListener{
    private ViewPager viewPager;// 用来放置界面切换
    private List<View> views;// 用来存放要滑动的view
    private ImageView[] imageViews;// 表示总的点数
    /**
     * Created lazily by showProgressDialog and set back to null by dismissProgressDialog, so each
     * login attempt gets a fresh dialog.
     */
    private ProgressDialog mProgressDialog;
    
    private static final int WHAT_LOGIN_RESULT = 1;
    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity, and onLoginDone runs on that thread. Only WHAT_LOGIN_RESULT
     * messages are acted on, and their obj must be an AsyncResult.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_LOGIN_RESULT:
                onLoginDone((AsyncResult) msg.obj);
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.guide_layout);
        LayoutInflater mLayoutInflater = getLayoutInflater();
        views = new ArrayList<View>();
        
        View view = mLayoutInflater.inflate(R.layout.page_item, null);
        // Each page repeats the same four steps: inflate page_item, decode one guide drawable,
        // register the bitmap with mBitmapCleaner, and show it in guide_view. Pages appear in the
        // order they are added to views.
        Bitmap mBitmap = BitmapUtils.decodeResource(this, R.drawable.xinshou_1, 800f);
        mBitmapCleaner.loopBitmap(mBitmap);
        ImageView mGuideView = (ImageView) view.findViewById(R.id.guide_view);
        mGuideView.setImageBitmap(mBitmap);
        views.add(view);
        
        view = mLayoutInflater.inflate(R.layout.page_item, null);
        mBitmap = BitmapUtils.decodeResource(this, R.drawable.xinshou_2, 800f);
        mBitmapCleaner.loopBitmap(mBitmap);
        mGuideView = (ImageView) view.findViewById(R.id.guide_view);
        mGuideView.setImageBitmap(mBitmap);
        views.add(view);
        
        view = mLayoutInflater.inflate(R.layout.page_item, null);
        mBitmap = BitmapUtils.decodeResource(this, R.drawable.xinshou_3, 800f);
        mBitmapCleaner.loopBitmap(mBitmap);
        mGuideView = (ImageView) view.findViewById(R.id.guide_view);
        mGuideView.setImageBitmap(mBitmap);
        views.add(view);
        
        view = mLayoutInflater.inflate(R.layout.page_item, null);
        mBitmap = BitmapUtils.decodeResource(this, R.drawable.xinshou_4, 800f);
        mBitmapCleaner.loopBitmap(mBitmap);
        mGuideView = (ImageView) view.findViewById(R.id.guide_view);
        mGuideView.setImageBitmap(mBitmap);
        views.add(view);
        
        // One dot per page, so adding a page above also adds its dot.
        imageViews = new ImageView[views.size()];

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        ViewGroup guide_line = (ViewGroup) findViewById(R.id.viewGroup);
        for (int i = 0; i < imageViews.length; i++) {
            ImageView imageView = new ImageView(this);
            // These LayoutParams take pixels, so each dot is 20 by 20 pixels whatever the screen
            // density.
            imageView.setLayoutParams(new LayoutParams(20, 20));
            imageViews[i] = imageView;

            // The first dot starts highlighted because the pager opens on page 0; onPageSelected
            // takes over after that.
            if (i == 0) {
                imageViews[i]
                        .setBackgroundResource(R.drawable.denglu_jindu_1);
            } else {
                imageViews[i]
                        .setBackgroundResource(R.drawable.denglu_jindu_2);
            }
            guide_line.addView(imageViews[i]);
        }
        
        viewPager.setAdapter(new DefaultPagerAdapter(views));
        viewPager.setOnPageChangeListener(this);
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        mProgressDialog = null;
    }
    
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        //donothing
    }

    @Override
    public void onPageSelected(int position) {
        // Ends with only the selected dot using denglu_jindu_1. For example, with position 2 of 4,
        // dot 2 is set on every pass, and dots 0, 1 and 3 are reset to denglu_jindu_2.
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[position].setBackgroundResource(R.drawable.denglu_jindu_1);
            if (position != i) {
                imageViews[i]
                        .setBackgroundResource(R.drawable.denglu_jindu_2);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
        //donothing
    }

    /**
     * Only the R.id.login view reacts here. The message carries WHAT_LOGIN_RESULT, so when handler
     * receives it, handler routes it to onLoginDone.
     */
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.login:
            showProgressDialog();
            new LoginHelper(this, handler.obtainMessage(WHAT_LOGIN_RESULT))
                    .login();
            break;
        }
    }

    protected void onLoginDone(AsyncResult async) {
        // The cast assumes the login result is a LoginInfo.
        LoginInfo result = (LoginInfo) async.result;
        switch (result.getStatus()) {
        // Failure returns before finish, so the user stays on the guide and can try again. The
        // dialog is closed here because the activity keeps running.
        case LoginInfo.STATE_LOGIN_FAILED:
            dismissProgressDialog();
            Utils.toast(this, R.string.toast_login_fail, Toast.LENGTH_SHORT);
            return;
        case LoginInfo.STATE_LOGIN_SUCCESS:
            // On success the dialog is left showing; onDestroy, reached through finish, dismisses
            // it.
            startActivity(new Intent(this, MainTabActivity.class));
            break;
        case LoginInfo.STATE_NEED_REG:
            Intent intent = new Intent(this, RegActivity.class);
            // The LoginInfo is passed to registration as an extra, which requires it to be
            // Serializable or Parcelable.
            intent.putExtra("loginInfo", result);
            startActivity(intent);
            break;
        }
        // Any status other than failure, including one not matched above, ends this activity.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-showing dialog so it does not outlive the activity's window.
        dismissProgressDialog();
    }
}
