package com.mivedor.quinceanera.Other;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.mivedor.quinceanera.AppLog;

import java.io.InputStream;

/**
 * Reads the picture that the gallery (ACTION_PICK) returned to onActivityResult.
 */
public class BitmapUtils {

    /**
     * The picked image as a Bitmap, or null when the pick was cancelled or the image can't be
     * read.
     */
    public static Bitmap getBitmapFromResult(Activity activity, int resultCode, android.content.Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return null;
        }
        Uri uri = data.getData();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppLog.error("BitmapUtils", "cannot read the picked image " + uri, e);
            return null;
        }
    }
}
