// Stand-in for chrisbanes' PhotoView (not served here): an ImageView that zooms between its
// minimum and maximum scale by pinch or double tap, and reports taps on and outside the photo.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private float minimumScale = 1f;
    private float maximumScale = 3f;
    private float scale = 1f;
    private OnScaleChangedListener scaleListener;
    private OnPhotoTapListener photoTapListener;
    private OnOutsidePhotoTapListener outsideListener;
    private final ScaleGestureDetector pinch;
    private final GestureDetector taps;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pinch = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        taps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tapped(e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap only switches between the maximum and minimum scale here, while
                // PhotoView steps through minimum, medium and maximum.
                zoom(scale < maximumScale ? maximumScale : minimumScale, e.getX(), e.getY());
                return true;
            }
        });
    }

    /**
     * There is no check here, while PhotoView throws IllegalArgumentException when the minimum is
     * not below the medium scale.
     */
    public void setMinimumScale(float minimumScale) {
        this.minimumScale = minimumScale;
    }

    public void setMaximumScale(float maximumScale) {
        this.maximumScale = maximumScale;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        zoom(scale, getWidth() / 2f, getHeight() / 2f);
    }

    public void setOnScaleChangeListener(OnScaleChangedListener listener) {
        this.scaleListener = listener;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        this.photoTapListener = listener;
    }

    public void setOnOutsidePhotoTapListener(OnOutsidePhotoTapListener listener) {
        this.outsideListener = listener;
    }

    private void zoom(float wanted, float focusX, float focusY) {
        float next = Math.max(minimumScale, Math.min(maximumScale, wanted));
        if (next == scale) return;
        float factor = next / scale;
        scale = next;
        setPivotX(focusX);
        setPivotY(focusY);
        // This scales the whole view about the focus rather than the image matrix inside it, and a
        // zoomed photo cannot be panned, as it can in PhotoView.
        setScaleX(scale);
        setScaleY(scale);
        if (scaleListener != null) scaleListener.onScaleChange(factor, focusX, focusY);
    }

    private void tapped(float x, float y) {
        RectF photo = getDrawable() == null ? null : new RectF(getDrawable().getBounds());
        if (photo != null) getImageMatrix().mapRect(photo);
        if (photo != null && photo.contains(x, y)) {
            if (photoTapListener != null) {
                photoTapListener.onPhotoTap(this, (x - photo.left) / photo.width(), (y - photo.top) / photo.height());
            }
        } else if (outsideListener != null) {
            outsideListener.onOutsidePhotoTap(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        pinch.onTouchEvent(event);
        taps.onTouchEvent(event);
        return true;
    }
}
