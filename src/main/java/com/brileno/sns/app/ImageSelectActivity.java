/*
 * Lets the user act on one photo slot chosen by EXTRA_INDEX, where slot 0 is the avatar and later
 * slots are album photos. onCreate loads the slot URLs and shows a choice dialog whose actions
 * delete the photo on the server, open it in ImageViewActivity, pick one from the gallery, or take
 * one with the camera. A picked or taken image goes through editPhoto and then uploadAndSetPic.
 * uploadAndSetPic uploads it when EXTRA_UPLOAD is true, or otherwise returns the image URI as this
 * activity's result. Server replies for delete and upload reach handler, which broadcasts
 * IMAGE_UPLOADED on an accepted response and then finishes.
 */
package com.brileno.sns.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.brileno.sns.app.data.UserInfoSettings;
import com.brileno.sns.app.http.AsyncResult;
import com.brileno.sns.app.mgr.ConnectionManager;
import com.brileno.sns.app.utils.Utils;

import java.io.File;
import java.util.Map;

public class ImageSelectActivity extends ImageSelector implements
        OnCancelListener, OnClickListener {
    
    public static final String EXTRA_INDEX = "index";
    public static final String EXTRA_UPLOAD = "upload";
    
    private File picFile;
    private boolean needUpload;
    private ProgressDialog dialog;
    private AlertDialog shooseDialog;
    /**
     * Handles replies to both delete and upload. The broadcast goes out only when checkResponse
     * accepts the result, but the activity finishes either way.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (LianaiApp.getInstance().checkResponse((AsyncResult) msg.obj))
                sendBroadcast(new Intent("com.brileno.sns.app.IMAGE_UPLOADED"));
            finish(false);
        };
    };
    /**
     * urls and photoIds share indexes: slot 0 is the avatar, and its photoIds entry stays null.
     */
    private String[] urls;
    private String[] photoIds;
    private int photoIndex;
    /**
     * The string-array resource the choice dialog was built from, kept so the listener can look up
     * the tapped item.
     */
    private int actionsRes;

    private class ChooseFromListener implements DialogInterface.OnClickListener {
        public void onClick(final DialogInterface dialog, int index) {
            // Items are matched by text, not position, so one handler serves the new, edit and
            // update arrays whatever order each lists its actions in.
            final String item = getResources().getStringArray(actionsRes)[index];
            dialog.dismiss();
            if (getString(R.string.action_delete_image).equals(item)) {
                delete();
            } else if (getString(R.string.action_open_image).equals(item)) {
                open();
            } else if (getString(R.string.action_select_image).equals(item)) {
                // If no gallery app can be started the activity ends; select has already shown a
                // toast.
                if(!select())
                    finish(false);
            } else if(getString(R.string.action_take_picture).equals(item)){
                camera();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        photoIndex = getIntent().getIntExtra(EXTRA_INDEX, 0);
        needUpload = getIntent().getBooleanExtra(EXTRA_UPLOAD, true);
        // The camera may outlive this activity, which then gets the file it was writing back.
        if (savedInstanceState != null && savedInstanceState.getString("picFile") != null) {
            picFile = new File(savedInstanceState.getString("picFile"));
        }

        loadIcons();

        // An existing photo with uploading enabled gets the update menu for the avatar and the
        // edit menu for album photos. An empty or out-of-range slot, or any slot with EXTRA_UPLOAD
        // false, gets the new-photo menu. With an avatar and three photos, urls has length 4, so
        // index 4 gets the new menu.
        if (photoIndex <= urls.length - 1 && urls[photoIndex] != null
                && needUpload) {
            if (photoIndex == 0) {
                actionsRes = R.array.action_update_pic;
            } else {
                actionsRes = R.array.action_edit_pic;
            }
        } else {
            actionsRes = R.array.action_new_pic;
        }
        // -1 means no item is preselected. Cancelling by back press or by the cancel button both
        // finish the activity.
        shooseDialog = new AlertDialog.Builder(this).setSingleChoiceItems(
                actionsRes, -1, new ChooseFromListener())
                .setOnCancelListener(this)
                .setNegativeButton(android.R.string.cancel, this).create();
        shooseDialog.show();
    }

    private void loadIcons() {
        Map<String, String> urls = UserInfoSettings
                .getMapInfoForCurrentUser("icons");
        // slot 0 holds the avatar, album photos follow
        this.urls = new String[urls.size() + 1];
        this.photoIds = new String[urls.size() + 1];
        this.urls[0] = UserInfoSettings
                .getCurrentUserInfo("figureurl");

        // With two stored photos the arrays have length 3. urls[0] is figureurl, and entries 1 and
        // 2 follow the map's key iteration order, each URL paired with its id at the same index.
        int index = 1;
        for(String id : urls.keySet()){
            this.photoIds[index] = id;
            this.urls[index++] = urls.get(id);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish(false);
    }

    public void open() {
        Intent mIntent = new Intent(this, ImageViewActivity.class);
        mIntent.putExtra("images", urls);
        mIntent.putExtra("index", photoIndex);
        startActivity(mIntent);
        finish(false);
    }

    public void delete() {
        if (dialog == null) {
            dialog = new ProgressDialog(this);
        }
        dialog.show();
        
        Bundle data = new Bundle();
        data.putString("photo_id",
                photoIds[photoIndex]);
        // The reply comes back through handler, which also closes this activity.
        ConnectionManager.getInstance().requestAsync(
                "photo.do?del", data,
                handler.obtainMessage());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        finish(false);
    }

    private void camera() {
        // The file name is the current time in milliseconds, inside PICTURES_DIRECTORY.
        picFile = new File(AppConstants.PICTURES_DIRECTORY + System.currentTimeMillis());

        // If the directory is missing and cannot be created, the camera is not started and picFile
        // is cleared.
        if (!picFile.getParentFile().exists() && !picFile.getParentFile().mkdirs()) {
            picFile = null;
            Utils.toast(this, R.string.error_msg_unknown, Toast.LENGTH_SHORT);
            return;
        }
        picFile.deleteOnExit();
        // The camera writes into picFile; if the camera cannot be started the activity ends.
        if(!camera(picFile))
            finish(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (picFile != null) {
            // Saved under the key onCreate reads back, so REQUEST_TAKE_PIC can still find the file
            // after the activity is recreated.
            outState.putString("picFile", picFile.getPath());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any cancelled or failed result ends the activity.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode) {
                case REQUEST_SELECT_PIC:
                    // sourceUri is kept so the edit result can fall back to it. When the editor
                    // cannot be started, the image is used as picked.
                    sourceUri = intent.getData();
                    if (!editPhoto(sourceUri, true))
                        uploadAndSetPic(sourceUri);
                    break;
                case REQUEST_EDIT_PIC:
                    // Uses the edited image when the editor returns a URI, and otherwise the image
                    // that was sent to it.
                    uploadAndSetPic(intent.getData() == null ? sourceUri : intent.getData());
                    break;
                case REQUEST_TAKE_PIC:
                    sourceUri = Uri.fromFile(picFile);
                    if (!editPhoto(sourceUri, true))
                        uploadAndSetPic(sourceUri);
                    break;
            }
        }else {
            finish(false);
        }
    }

    private void uploadAndSetPic(Uri uri){
        if(needUpload){
            if (dialog == null) {
                dialog = new ProgressDialog(this);
            }
            dialog.show();
            // type=1 is sent for the avatar slot and type=0 for album slots.
            String target = photoIndex == 0 ? "upload.do?save&type=1"
                    : "upload.do?save&type=0";

            // A slot beyond the known photos passes a null id, as does the avatar slot. For
            // example, with photoIds of length 3, index 3 passes null.
            LianaiApp.getInstance().replacePicToQQ(target, uri,
                    photoIndex > photoIds.length - 1 ? null : photoIds[photoIndex],
                    handler.obtainMessage());
        }else {
            // Without upload, the chosen URI goes back to the caller as the data of an OK result.
            Intent intent = new Intent();
            intent.setData(uri);
            setResult(Activity.RESULT_OK, intent);
            finish(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes a still-showing progress dialog so it does not outlive the activity's window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

}
