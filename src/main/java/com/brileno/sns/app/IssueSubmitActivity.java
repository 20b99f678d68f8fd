/*
 * Collects a feedback report made of required text, an optional QQ field and an optional picture,
 * then posts it to the customService.do?submitProblem endpoint. Picking a picture goes through
 * ImageSelectActivity and onActivityResult, and previewPic stores the Uri in mUri only if it
 * decodes. submit() either posts the text directly or first uploads the picture through
 * TencentManager. The upload's result comes back to the Handler as EVENT_UPLOAD, and on success it
 * goes on to submitContent with the returned string. The server reply arrives as EVENT_SUBMIT and
 * either closes the screen or dismisses the progress dialog so the user can retry.
 */
package com.brileno.sns.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.mgr.TencentManager;
import com.brileno.sns.app.utils.Utils;
import com.tencent.stat.StatService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class IssueSubmitActivity extends BaseActivity implements View.OnClickListener {

  /**
   * Created lazily on the first submit and reused by later attempts; each failure path and
   * onDestroy dismiss it.
   */
  private ProgressDialog mProgressDialog;
  private EditText contentView;
  private EditText qqView;
  /**
   * Non-null only when the chosen picture decoded into a bitmap; submit() uses it to decide
   * whether an upload is needed.
   */
  private Uri mUri;

  private static final int EVENT_UPLOAD = 1;
  private static final int EVENT_SUBMIT = 2;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.issue_submit);
    contentView = (EditText) findViewById(R.id.issue_content);
    qqView = (EditText)findViewById(R.id.qq);
    TextView hotLine = (TextView)findViewById(R.id.hot_line);
    hotLine.setText(getString(R.string.hot_line, getString(R.string.tel_num)));
    hotLine.setOnClickListener(this);
    TextView hotLineQQ = (TextView)findViewById(R.id.hot_line_qq);
    hotLineQQ.setText(getString(R.string.hot_line_qq, getString(R.string.qq_num)));
  }

  /**
   * Receives both asynchronous steps through messages built by obtainMessage, with an AsyncResult
   * in msg.obj.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      AsyncResult async = (AsyncResult) msg.obj;
      switch (msg.what) {
        case EVENT_SUBMIT:
          // checkResponse decides success; on failure the screen stays open with its fields intact
          // and only the dialog is closed.
          if (LianaiApp.getInstance().checkResponse(async)) {
            finish();
          } else {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
              mProgressDialog.dismiss();
            }
          }
          break;
        case EVENT_UPLOAD:
          if (async.exception == null) {
            // The upload result string is passed on as the imageFile parameter, so the report is
            // only sent after the picture upload succeeds.
            submitContent((String) async.result);
          } else {
            Utils.toast(IssueSubmitActivity.this, R.string.error_failed_upload, Toast.LENGTH_SHORT);
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
              mProgressDialog.dismiss();
            }
          }
          break;
      }
    }
  };
  
  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back_btn:
        finish();
        break;
      case R.id.save_settings:
        submit();
        break;
      case R.id.add_icon:
        preIcon();
        break;
      case R.id.hot_line:
        startHotline();
        break;
    }
  }
  
  private void startHotline() {
    Intent intent =
        new Intent(Intent.ACTION_DIAL,
            Uri.parse("tel:" + getString(R.string.tel_num)));
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      // If the device has no dialer, the exception is swallowed and the tap does nothing.
      startActivity(intent);
    } catch (ActivityNotFoundException ex) {
    }
  }

  private void preIcon() {
    Intent intent = new Intent(this, ImageSelectActivity.class);
    intent.putExtra("upload", false);
    // R.id.add_icon doubles as the request code, which is what onActivityResult matches to route
    // the returned Uri to previewPic.
    startActivityForResult(intent, R.id.add_icon);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    if (resultCode == RESULT_OK) {
      switch (requestCode) {
        case R.id.add_icon:
          previewPic(data.getData());
          break;
        default:
          break;
      }
    }
  }

  private void previewPic(Uri uri) {
    ImageView iconView = (ImageView) findViewById(R.id.add_icon);
    Bitmap bitmap = null;
    if (uri != null) {
      try {
        InputStream in = getContentResolver().openInputStream(uri);
        bitmap = BitmapFactory.decodeStream(in);
        in.close();
      } catch (IOException e) {
      }
    }

    // A missing Uri, an IOException or an undecodable stream all restore the placeholder and clear
    // mUri, so a later submit sends text only.
    if (bitmap != null) {
      iconView.setImageBitmap(bitmap);
      mUri = uri;
    } else {
      iconView.setImageResource(R.drawable.shangchuantouxiang);
      mUri = null;
    }
  }

  private void submit() {
    String content = contentView.getText().toString();
    // Empty text stops the submission before any dialog or network work happens.
    if (TextUtils.isEmpty(content)) {
      Utils.toast(this, R.string.toast_no_issue_content, Toast.LENGTH_SHORT);
      return;
    }

    if (mProgressDialog == null) {
      mProgressDialog = new ProgressDialog(this);
    }
    mProgressDialog.show();

    if (mUri != null) {
      // The file is named after the current time in milliseconds and placed under the date string
      // plus the user's OpenID; completion is delivered to the handler as EVENT_UPLOAD.
      TencentManager.getInstance().uploadFile(mUri, String.valueOf(System.currentTimeMillis()),
          Utils.getDateString() + File.separator
              + TencentManager.getInstance().getOpenID(),
          "1001",
          handler.obtainMessage(EVENT_UPLOAD));
    } else {
      submitContent(null);
    }
  }
  
  private void submitContent(String imgFile) {
    Bundle params = new Bundle();
    // The fields are read again here rather than reused from submit(), so during an upload the
    // posted text is whatever the fields hold when the upload finishes.
    params.putString("content", contentView.getText().toString());
    params.putString("qq", qqView.getText().toString());
    params.putString("model", android.os.Build.MODEL);
    if (imgFile != null) {
      params.putString("imageFile", imgFile);
    }
    StatService.trackCustomKVEvent(this, "system_suggest", MtaEvent.getUserInfo());
    ConnectionManager.getInstance().requestAsync(
        "customService.do?submitProblem", params, handler.obtainMessage(EVENT_SUBMIT));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Dismisses a dialog left showing, for example when the activity closes while a request is
    // still pending.
    if (mProgressDialog != null && mProgressDialog.isShowing()) {
      mProgressDialog.dismiss();
    }
  }

}
