package com.mivedor.quinceanera.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.flask.colorpicker.ColorPickerView;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Organizer;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.mivedor.quinceanera.UiHelper;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignTest {
    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0);
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void pickedColoursAreSavedForTheMenu() {
        Design design = Organizer.open("Design", Design.class);

        design.findViewById(R.id.menuTextColorButton).performClick();
        TestSupport.run(500);
        ColorPickerView picker = design.findViewById(R.id.menuColorPickerView);
        assertEquals(View.VISIBLE, design.findViewById(R.id.menuColorPicker).getVisibility());
        View slider = design.findViewById(R.id.menuColorSlider);
        touch(slider, slider.getWidth() - 1, 1);
        touch(picker, picker.getWidth() * 0.66f, 1);
        int picked = picker.getSelectedColor();
        design.findViewById(R.id.menuSetColorButton).performClick();
        design.findViewById(R.id.saveButton).performClick();
        TestSupport.run(1000);

        Map<String, Object> colors = LocalStore.current().read("events/event" + Organizer.EVENT + "/design/colors");
        Map<String, Object> menu = (Map<String, Object>) colors.get("menu");
        System.out.println(colors + " picked " + Integer.toHexString(picked));
        assertEquals(Color.blue(picked) / 255.0, (Double) menu.get("textColorBlue"), 0.001);
        assertEquals(picked | 0xFF000000, new UiHelper().getMenuTextColor(RuntimeEnvironment.getApplication()) | 0xFF000000);
        assertEquals("You have updated the design", Organizer.toast());
    }
}
