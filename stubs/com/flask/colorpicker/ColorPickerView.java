// Stand-in for QuadFlask's colour picker (not served here): a hue and saturation field; a touch
// picks the colour at that point, at the lightness that the linked LightnessSlider sets.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a 12-by-4 grid, hue across and saturation down, at the stored lightness; a touch sets hue
 * from x and saturation from y, where QuadFlask's picker draws a colour wheel.
 */
public class ColorPickerView extends View {
    private final Paint paint = new Paint();
    private final float[] hsv = {0f, 0f, 1f};

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColor(int color, boolean updateViewsOnly) {
        Color.colorToHSV(color, hsv);
        invalidate();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(hsv);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() == 0 || getHeight() == 0) return false;
        hsv[0] = Math.max(0f, Math.min(359.9f, 360f * event.getX() / getWidth()));
        hsv[1] = Math.max(0f, Math.min(1f, 1f - event.getY() / getHeight()));
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int columns = 12, rows = 4;
        float cellWidth = getWidth() / (float) columns, cellHeight = getHeight() / (float) rows;
        for (int x = 0; x < columns; x++) {
            for (int y = 0; y < rows; y++) {
                paint.setColor(Color.HSVToColor(new float[]{360f * x / columns, 1f - y / (float) rows, hsv[2]}));
                canvas.drawRect(x * cellWidth, y * cellHeight, (x + 1) * cellWidth, (y + 1) * cellHeight, paint);
            }
        }
        paint.setColor(getSelectedColor());
        canvas.drawCircle(hsv[0] / 360f * getWidth(), (1f - hsv[1]) * getHeight(), 12f, paint);
    }
}
