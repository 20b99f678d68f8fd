/*
 * Base activity that launches the three image flows its subclasses use: gallery pick, camera
 * capture and the FeatherActivity editor, each with its own request code for onActivityResult.
 * Each launcher returns whether the activity could be started, so callers can fall back or close.
 */
package com.brileno.sns.app;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.aviary.android.feather.FeatherActivity;
import com.brileno.sns.app.utils.Utils;

import java.io.File;

public class ImageSelector extends BaseActivity {
    protected final static int REQUEST_SELECT_PIC = 1;
    protected final static int REQUEST_EDIT_PIC = 2;
    protected final static int REQUEST_TAKE_PIC = 3;
    /**
     * Set by subclasses to the image being processed; nothing here writes it.
     */
    protected Uri sourceUri;

    protected boolean select() {
        boolean ret = true;
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            // If no app can handle the intent, the exception is caught, a toast is shown and false
            // is returned.
            startActivityForResult(intent, REQUEST_SELECT_PIC);
        } catch (Exception e) {
            Utils.toast(this, R.string.toast_error_no_image_explorer,
                    Toast.LENGTH_SHORT);
            ret = false;
        }
        return ret;
    }

    protected boolean camera(File mPicFile) {
        boolean ret = false;
        try {
            Intent mIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE);
            // EXTRA_OUTPUT makes the camera write the full image to mPicFile, so the caller reads
            // that file instead of the result data.
            mIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(mPicFile));
            mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(mIntent, REQUEST_TAKE_PIC);
            ret = true;
        } catch (Exception e) {
            Utils.toast(this, R.string.toast_error_no_camera,
                    Toast.LENGTH_SHORT);
        }
        return ret;
    }

    protected boolean editPhoto(Uri mUri, boolean dropdefault) {
        boolean success = false;
        if (mUri != null) {
            try {
                Intent newIntent = new Intent(this,
                        FeatherActivity.class);
                newIntent.putExtra(
                        "dropdefault",
                        dropdefault);
                // A null URI or a failed launch returns false with no message, leaving the caller
                // to carry on without editing.
                newIntent.setData(mUri);
                startActivityForResult(newIntent, REQUEST_EDIT_PIC);
                success = true;
            } catch (Exception e) {
            }
        }
        return success;
    }
}
