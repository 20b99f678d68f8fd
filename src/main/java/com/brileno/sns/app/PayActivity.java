/*
 * Runs a web payment page in a WebView and turns its final redirect into a result for the caller.
 * pay stores the URL, the query key to watch, the success code and a callback in the Intent.
 * onCreate closes at once if any of those three strings is empty. Each URL the page navigates to
 * is loaded in the same view and inspected by checkResult. When the watched key appears, the
 * outcome goes back through the callback's replyTo and the activity finishes. Backing out asks
 * whether payment finished and reports success or cancellation the same way.
 */
package com.brileno.sns.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brileno.sns.app.http.AsyncResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class PayActivity extends BaseActivity {
    
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_CALLBACK = "callback";
    private static final String EXTRA_RESULT_KEY = "result_key";
    private static final String EXTRA_OK_CODE = "ok_code";
    
    private static final String RESULT_MSG = "result";
    
    /**
     * The callback must not be null and must have a target Handler, since replyTo is built from
     * getTarget() before anything else.
     */
    public static void pay(Context context, String url, String resultKey, String okCode, Message callback) {
        callback.replyTo = new Messenger(callback.getTarget());
        Intent intent = new Intent(context, PayActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_CALLBACK, callback);
        intent.putExtra(EXTRA_RESULT_KEY, resultKey);
        intent.putExtra(EXTRA_OK_CODE, okCode);
        context.startActivity(intent);
    }
    
    private WebView webView;
    private ProgressDialog mProgressDialog;
    private String url;
    private String resultKey;
    private String codeOK;
    private Message callback;
    
    @Override
    public void onBackPressed() {
        showCancelDialog();
    }
    
    /**
     * Yes reports success as a null message. No reports the cancel string. Either answer closes
     * the page.
     */
    private void showCancelDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this, 0, R.string.confirm_message_pay_finish, new ConfirmDialog.ConfirmListener() {
            
            @Override
            public void onResultSet(int resultFlag, boolean isOk) {
                if (isOk) {
                    setResult(null);
                } else {
                    setResult(getString(R.string.result_pay_cancel));
                }
                finish();
            }
        });
        dialog.setYesString(R.string.confirm_yes);
        dialog.setNoString(R.string.confirm_no);
        dialog.show();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_view);
        
        webView = (WebView) findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        
        url = getIntent().getStringExtra(EXTRA_URL);
        resultKey = getIntent().getStringExtra(EXTRA_RESULT_KEY);
        codeOK = getIntent().getStringExtra(EXTRA_OK_CODE);
        callback = getIntent().getParcelableExtra(EXTRA_CALLBACK);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(resultKey) || TextUtils.isEmpty(codeOK)) {
            finish();
            return;
        }
        
        // Returning true after loading the URL here keeps every navigation inside this WebView, so
        // each one passes through checkResult.
        webView.setWebViewClient(new WebViewClient() {
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String newurl) {
                view.loadUrl(newurl);
                checkResult(newurl);
                return true;
            }
        });
        
        // Shows the dialog while loading is below 100 and hides it at 100. showProgressView skips
        // show() when the dialog is already visible.
        webView.setWebChromeClient(new WebChromeClient() {
            
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (newProgress < 100) {
                    showProgressView();
                } else {
                    dismissProgressView();
                }
            }
        });
        
        webView.loadUrl(url);
        // Covers the gap before the first progress callback arrives.
        showProgressView();
    }

    /**
     * Does nothing unless both a callback and its replyTo exist. Throughout this class, a null
     * message stands for success and any other text for failure.
     */
    private void setResult(String message) {
        if (callback != null && callback.replyTo != null) {
            try {
                AsyncResult.forMessage(callback, message, null);
                callback.replyTo.send(callback);
            } catch (RemoteException e) {
            }
        }
    }
    
    private void showProgressView() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
        }
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    private void dismissProgressView() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    /**
     * Only a non-empty value for resultKey ends the page. Otherwise navigation simply continues.
     * With resultKey "status" and codeOK "0", the URL "...?status=0" reports success. The URL
     * "...?status=9" with no result parameter reports the generic failure string. If a "result"
     * parameter is present, it is URL-decoded and used as the failure text instead. The activity
     * finishes even when there is no callback.
     */
    private void checkResult(String newurl) {
        Uri uri = Uri.parse(newurl);
        String result = uri.getQueryParameter(resultKey);
        if (!TextUtils.isEmpty(result)) {
            if (callback != null) {
                String resultMsg = uri.getQueryParameter(RESULT_MSG);
                if (codeOK.equals(result)) {
                    setResult(null);
                } else {
                    String message = null;
                    if (!TextUtils.isEmpty(resultMsg)) {
                        try {
                            message = URLDecoder.decode(resultMsg, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                    }
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.result_pay_fail);
                    }
                    setResult(message);
                }
            }
            
            finish();
        }
    }
}
