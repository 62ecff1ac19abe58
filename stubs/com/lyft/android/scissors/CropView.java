// Stand-in for Lyft's scissors crop view (not served here): shows a bitmap filling the view and
// crops it to what the view shows (the centre part with the view's proportions).
package com.lyft.android.scissors;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CropView extends AppCompatImageView {

    public CropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    /** The shown part of the image, or null when there is no image. */
    public Bitmap crop() {
        Drawable drawable = getDrawable();
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) return null;
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        if (getWidth() == 0 || getHeight() == 0) return bitmap;
        float viewRatio = getWidth() / (float) getHeight();
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        if (width / (float) height > viewRatio) {
            width = Math.round(height * viewRatio);
        } else {
            height = Math.round(width / viewRatio);
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);
    }
}
