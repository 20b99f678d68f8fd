/*
 * Splash screen that sets a background chosen by the configured channel string, waits 1.5 seconds,
 * then starts login. With a valid session, LoginHelper posts its result back to the handler, and
 * onLoginDone opens the guide, registration or main screen by login status. Without a valid
 * session it opens the guide at once. Every path that handles a login reply finishes the splash,
 * and the back key is ignored while it shows.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brileno.sns.app.data.LoginInfo;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;

public class Welcome extends BaseActivity {
    private static final int WHAT_LOGIN_RESULT = 1;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_LOGIN_RESULT:
                    onLoginDone((AsyncResult)msg.obj);
                    break;
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome);
        // Channel equal to the configured value gets its own splash drawable; every other channel
        // gets the default one.
        if ("yybshoufa".equals(this.getString(R.string.config_channel))) {
            this.findViewById(R.id.root).setBackgroundResource(R.drawable.qidongdonghua_yybshoufa);
        } else {
        	this.findViewById(R.id.root).setBackgroundResource(R.drawable.qidongdonghua);
        }
        // The delay runs on the same main-thread handler, so startLogin runs on the UI thread 1500
        // ms after onCreate.
        handler.postDelayed(new Runnable() {
            public void run() {
                startLogin();
            }
        }, 1500);
    }

    public void startLogin() {
        if (TencentManager.getInstance().isSessionValid()) {
            // LoginHelper is given a Message with WHAT_LOGIN_RESULT, so its AsyncResult comes back
            // through handleMessage to onLoginDone.
            new LoginHelper(Welcome.this, handler.obtainMessage(WHAT_LOGIN_RESULT)).login();
        } else {
            startActivity(new Intent(this, GuideActivity.class));
            this.finish();
        }
    }
    
    @Override
    public void onBackPressed() {
    }
    
    protected void onLoginDone(AsyncResult async) {
        // Expects async.result to be a LoginInfo; the switch reads its status.
        LoginInfo loginInfo = (LoginInfo)async.result;
        switch (loginInfo.getStatus()) {
            case LoginInfo.STATE_LOGIN_FAILED: {
                startActivity(new Intent(Welcome.this, GuideActivity.class));
                Utils.toast(this, R.string.toast_login_fail, Toast.LENGTH_SHORT);
                break;
            }
            case LoginInfo.STATE_NEED_REG: {
                Intent intent = new Intent(Welcome.this, RegActivity.class);
                intent.putExtra("loginInfo", loginInfo);
                startActivity(intent);
                break;
            }
            case LoginInfo.STATE_LOGIN_SUCCESS: {
                startActivity(new Intent(Welcome.this, MainTabActivity.class));
                break;
            }
            
        }
        // Runs after the switch for every status, including ones no case matches, so the splash
        // always closes once a login reply is handled.
        this.finish();
    }

}
