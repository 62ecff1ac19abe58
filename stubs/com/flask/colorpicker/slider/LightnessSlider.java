// Stand-in for QuadFlask's colour picker (not served here): a lightness bar; a touch sets the
// lightness of the ColorPickerView beside it in the same layout.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.flask.colorpicker.ColorPickerView;

/**
 * A touch sets lightness to x over the width and applies it to each sibling ColorPickerView,
 * keeping that picker's hue and saturation; the bar draws ten lightness steps.
 */
public class LightnessSlider extends View {
    private final Paint paint = new Paint();
    private final float[] hsv = {0f, 0f, 1f};

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0) return false;
        hsv[2] = Math.max(0f, Math.min(1f, event.getX() / getWidth()));
        ViewGroup parent = (ViewGroup) getParent();
        for (int i = 0; parent != null && i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof ColorPickerView) {
                ColorPickerView picker = (ColorPickerView) parent.getChildAt(i);
                float[] picked = new float[3];
                Color.colorToHSV(picker.getSelectedColor(), picked);
                picked[2] = hsv[2];
                picker.setColor(Color.HSVToColor(picked), true);
            }
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int steps = 10;
        float step = getWidth() / (float) steps;
        for (int i = 0; i < steps; i++) {
            paint.setColor(Color.HSVToColor(new float[]{hsv[0], hsv[1], i / (float) (steps - 1)}));
            canvas.drawRect(i * step, 0, (i + 1) * step, getHeight(), paint);
        }
    }
}
