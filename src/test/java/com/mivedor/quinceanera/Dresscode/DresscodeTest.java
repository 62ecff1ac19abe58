package com.mivedor.quinceanera.Dresscode;

import static com.mivedor.quinceanera.SectionScreens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DresscodeTest {
    private static final String DRESSCODE = documentPath("dresscode");

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private static Map<String, Object> dresscode(String title, int number, String description, Map<String, Object> colors) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", title);
        doc.put("number", number);
        doc.put("description", description);
        doc.put("dresses", "Dresses, skirts");
        doc.put("theme", "");
        doc.put("photo", "");
        doc.put("colors", colors);
        return doc;
    }

    /** Red in slot 1, slot 2 unused (red 2). */
    private static Map<String, Object> redOnly() {
        Map<String, Object> colors = new HashMap<>();
        colors.put("red1", 1.0);
        colors.put("green1", 0.0);
        colors.put("blue1", 0.0);
        colors.put("red2", 2);
        colors.put("green2", 2);
        colors.put("blue2", 2);
        return colors;
    }

    private static void pickRed(DresscodeEdit edit) {
        TestSupport.run(50);
        long now = SystemClock.uptimeMillis();
        edit.colorPickerView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        edit.setColorButton.performClick();
    }

    @Test
    public void guestSeesEachTitledDressCodeInItsOwnTab() {
        signIn(1, null);
        put(DRESSCODE + "/girls", dresscode("Girls", 1, "Long dresses", redOnly()));
        put(DRESSCODE + "/men", dresscode("Men", 2, "Dark suits", new HashMap<>()));
        put(DRESSCODE + "/untitled", dresscode("", 3, "Never shown", new HashMap<>()));

        Dresscode screen = openFromMenu("Dresscode", "Dresscode", Dresscode.class);

        assertEquals(View.VISIBLE, screen.tabs.getVisibility());
        assertEquals(2, screen.tabs.getTabCount());
        assertEquals("Long dresses", screen.descriptionTextView.getText().toString());
        assertEquals("Dresses, skirts", screen.dressesTextView.getText().toString());
        assertEquals(View.GONE, screen.themeView.getVisibility());
        assertEquals(View.GONE, screen.cardView.getVisibility());
        assertEquals(View.VISIBLE, screen.color1.getVisibility());
        assertEquals(View.GONE, screen.color2.getVisibility());
        assertEquals("a guest can't edit", View.INVISIBLE, screen.editButton.getVisibility());

        screen.tabs.getTabAt(1).select();
        TestSupport.run(100);
        assertEquals("Dark suits", screen.descriptionTextView.getText().toString());
        assertEquals(View.GONE, screen.colorsView.getVisibility());
    }

    @Test
    public void organizerCreatesADressCodeFromTheEmptyStateWithUpToFiveColours() {
        signIn(2, null);
        Dresscode screen = openFromMenu("Dresscode", "Dresscode", Dresscode.class);
        assertEquals(View.VISIBLE, screen.emptyButton.getVisibility());
        assertEquals("SPECIFY", screen.emptyButton.getText().toString());

        screen.emptyButton.performClick();
        DresscodeEdit edit = follow(screen, DresscodeEdit.class);

        edit.saveButton.performClick();
        TestSupport.run(300);
        assertTrue("nothing saved without group and description", readAll(DRESSCODE).isEmpty());
        assertEquals(Color.argb(255, 251, 0, 73), edit.groupTitle.getCurrentTextColor());

        type(edit.groupEditText, "Girls");
        type(edit.descriptionEditText, "Pastel colours");
        edit.addColorButton.performClick();
        assertEquals(View.VISIBLE, edit.colorPickerLayout.getVisibility());
        edit.addColorButton.performClick();
        assertEquals("Pick a color before you add another one", TestSupport.toast());
        pickRed(edit);
        for (int i = 2; i <= 5; i++) {
            edit.addColorButton.performClick();
            pickRed(edit);
        }
        edit.addColorButton.performClick();
        assertEquals("You can not add more colors", TestSupport.toast());
        assertEquals(5, edit.colorAdapter.getItemCount());

        edit.saveButton.performClick();
        TestSupport.run(500);
        List<Map<String, Object>> saved = readAll(DRESSCODE);
        assertEquals(1, saved.size());
        assertEquals("Girls", saved.get(0).get("title"));
        assertEquals(2L, saved.get(0).get("number"));
        Map<?, ?> colors = (Map<?, ?>) saved.get(0).get("colors");
        assertEquals(1.0, colors.get("red5"));
        assertEquals(0.0, colors.get("green5"));
        assertNull(colors.get("red6"));
        assertEquals(View.VISIBLE, edit.deleteLayout.getVisibility());

        TestSupport.run(300);
        assertEquals("the screen shows the new dress code", "Pastel colours", screen.descriptionTextView.getText().toString());
        assertEquals(View.VISIBLE, screen.color5.getVisibility());
    }

    @Test
    public void organizerEditsUploadsAndDeletesThePhotoThenTheDressCode() throws Exception {
        signIn(2, null);
        put(DRESSCODE + "/girls", dresscode("Girls", 1, "Long dresses", redOnly()));
        Dresscode screen = openFromMenu("Dresscode", "Dresscode", Dresscode.class);
        screen.editButton.performClick();
        DresscodeEdit edit = follow(screen, DresscodeEdit.class);
        assertEquals("Girls", edit.groupEditText.getText().toString());
        assertEquals("slot 1 plus the unused slot 2", 2, edit.colorAdapter.getItemCount());

        edit.uploadButton.performClick();
        assertEquals("Select an image to upload", TestSupport.toast());

        edit.galleryButton.performClick();
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, pickedImage());
        assertNotNull(edit.cropView.crop());
        edit.uploadButton.performClick();
        TestSupport.run(1000);
        String photo = (String) read(DRESSCODE + "/girls").get("photo");
        assertTrue(photo, photo.startsWith("file:"));
        assertEquals(View.VISIBLE, edit.deletePhotoLayout.getVisibility());

        edit.deletePhotoButton.performClick();
        chooseInSheet("Delete");
        TestSupport.run(500);
        assertEquals("", read(DRESSCODE + "/girls").get("photo"));
        assertEquals(View.GONE, edit.deletePhotoLayout.getVisibility());

        edit.deleteButton.performClick();
        chooseInSheet("Delete");
        TestSupport.run(500);
        assertNull(read(DRESSCODE + "/girls"));
        assertTrue(edit.isFinishing());
        assertFalse(screen.scrollView.getVisibility() == View.VISIBLE);
    }
}
