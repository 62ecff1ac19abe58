/*
 * Picks a menu text colour on the Design screen with synthetic touches on the slider and the
 * colour wheel, saves it, and checks the colour both in the stored document and on a freshly built
 * Menu. The picked colour is read back from the picker, so the test does not depend on which exact
 * colour the touch positions give.
 */
package com.mivedor.quinceanera.Administration;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import android.widget.TextView;

import com.flask.colorpicker.ColorPickerView;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Organizer;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DesignTest {
    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Each test starts as the organizer of an event that has the About section.
        Organizer.enter(0, "idAbout");
    }

    /**
     * Sends a down and an up at the same view-local point, 10 ms apart and with the same down
     * time, which is enough for the picker and the slider to react.
     */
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
        // Touches the slider at its last pixel column, near the top.
        touch(slider, slider.getWidth() - 1, 1);
        // Touches the colour wheel two thirds of the way across its width.
        touch(picker, picker.getWidth() * 0.66f, 1);
        int picked = picker.getSelectedColor();
        design.findViewById(R.id.menuSetColorButton).performClick();
        design.findViewById(R.id.saveButton).performClick();
        TestSupport.run(1000);

        Map<String, Object> colors = LocalStore.current().read("events/event" + Organizer.event() + "/design/colors");
        Map<String, Object> menu = (Map<String, Object>) colors.get("menu");
        // Colour channels are stored as fractions of 255, so a blue of 255 is stored as 1.0 and a
        // blue of 51 as 0.2. The comparison allows 0.001 for rounding.
        assertEquals(Color.blue(picked) / 255.0, (Double) menu.get("textColorBlue"), 0.001);
        assertEquals("You have updated the design", TestSupport.toast());

        // A new Menu activity, built after the save, has to load the colours from the store
        // instead of keeping them from memory.
        Menu screen = Robolectric.buildActivity(Menu.class).setup().get();
        TestSupport.run(3000);
        RecyclerView sections = screen.findViewById(R.id.listView);
        // The first row of the menu is expected to be the Administration section. Its title must
        // have exactly the picked colour.
        TextView administration = sections.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title1);
        assertEquals("ADMINISTRATION", administration.getText().toString());
        assertEquals(picked, administration.getCurrentTextColor());
    }
}
