package com.mivedor.quinceanera.Other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** The gallery answering the app's ACTION_PICK: with a picked image, or cancelled. */
public final class Gallery {
    private static int picks;

    private Gallery() {
    }

    public static void pick(Activity activity, int color) {
        Bitmap image = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + ++picks);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        answer(activity, Activity.RESULT_OK, new Intent().setData(uri));
    }

    public static void cancel(Activity activity) {
        answer(activity, Activity.RESULT_CANCELED, null);
    }

    private static void answer(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }
}
