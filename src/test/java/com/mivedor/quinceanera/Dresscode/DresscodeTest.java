/*
 * Robolectric tests cover the dress code screen and its editor. Each document holds a title, a
 * number, a description, a dresses line, a theme, a photo and a colors map whose keys carry a slot
 * number, such as red1 or blue2. host fixes the event and the collection path that tests prefix to
 * seeded document ids. The guest test checks tabs and colour visibility. The organizer tests go
 * from the empty state through validation and colour limits to a save, then upload and delete a
 * photo and finally the whole document, checking LocalStore and the screen left behind.
 */
package com.mivedor.quinceanera.Dresscode;

import static com.mivedor.quinceanera.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.google.firebase.firestore.LocalStore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Organizer;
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
    /**
     * Path of this event's dresscode collection, set in host before each test.
     */
    private String dresscodes;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idDresscode");
        dresscodes = documentPath("dresscode");
    }

    /**
     * Theme and photo are always empty, which is why the guest test expects the theme and card
     * views hidden.
     */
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
        // Slot 1 uses doubles, the same form a save writes: the create test reads 1.0 and 0.0 back
        // for slot 5.
        colors.put("red1", 1.0);
        colors.put("green1", 0.0);
        colors.put("blue1", 0.0);
        // The editor still lists slot 2 as a row, since the edit test counts two colour items for
        // this map, while the guest screen hides color2.
        colors.put("red2", 2);
        colors.put("green2", 2);
        colors.put("blue2", 2);
        return colors;
    }

    private static void pickRed(DresscodeEdit edit) {
        // A short run lets the picker settle before a touch at its corner and the set button fix
        // the colour. Saves read red 1.0 and green 0.0 back for a colour picked this way.
        TestSupport.run(50);
        long now = SystemClock.uptimeMillis();
        edit.colorPickerView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        edit.setColorButton.performClick();
    }

    @Test
    public void guestSeesEachTitledDressCodeInItsOwnTab() {
        signIn(Organizer.event(), 1, null);
        put(dresscodes + "/girls", dresscode("Girls", 1, "Long dresses", redOnly()));
        put(dresscodes + "/men", dresscode("Men", 2, "Dark suits", new HashMap<>()));
        // A document with an empty title gets no tab, so three documents give two tabs.
        put(dresscodes + "/untitled", dresscode("", 3, "Never shown", new HashMap<>()));

        Dresscode screen = MenuScreen.open(MenuScreen.show(), "DRESS CODE", Dresscode.class);

        assertEquals(View.VISIBLE, screen.tabs.getVisibility());
        assertEquals(2, screen.tabs.getTabCount());
        assertEquals("Long dresses", screen.descriptionTextView.getText().toString());
        assertEquals("Dresses, skirts", screen.dressesTextView.getText().toString());
        assertEquals(View.GONE, screen.themeView.getVisibility());
        assertEquals(View.GONE, screen.cardView.getVisibility());
        assertEquals(View.VISIBLE, screen.color1.getVisibility());
        assertEquals(View.GONE, screen.color2.getVisibility());
        // With user id 1 the edit button is made invisible but still takes its space.
        assertEquals("a guest can't edit", View.INVISIBLE, screen.editButton.getVisibility());

        screen.tabs.getTabAt(1).select();
        TestSupport.run(100);
        assertEquals("Dark suits", screen.descriptionTextView.getText().toString());
        // An empty colors map hides the whole colours block, not just the swatches.
        assertEquals(View.GONE, screen.colorsView.getVisibility());
    }

    @Test
    public void organizerCreatesADressCodeFromTheEmptyStateWithUpToFiveColours() {
        signIn(Organizer.event(), 2, null);
        Dresscode screen = MenuScreen.open(MenuScreen.show(), "DRESS CODE", Dresscode.class);
        assertEquals(View.VISIBLE, screen.emptyButton.getVisibility());
        assertEquals("SPECIFY", screen.emptyButton.getText().toString());

        screen.emptyButton.performClick();
        DresscodeEdit edit = follow(screen, DresscodeEdit.class);

        // Saving with no group and no description writes nothing and turns the group title to the
        // colour checked below.
        edit.saveButton.performClick();
        TestSupport.run(300);
        assertTrue("nothing saved without group and description", documents("dresscode").isEmpty());
        assertEquals(Color.argb(255, 251, 0, 73), edit.groupTitle.getCurrentTextColor());

        type(edit.groupEditText, "Girls");
        type(edit.descriptionEditText, "Pastel colours");
        // a colour removed before it is picked leaves nothing for the picker to set
        edit.addColorButton.performClick();
        row(edit.recyclerView, 0).findViewById(R.id.deleteColorButton).performClick();
        pickRed(edit);
        assertEquals(0, edit.colorAdapter.getItemCount());
        edit.addColorButton.performClick();
        assertEquals(View.VISIBLE, edit.colorPickerLayout.getVisibility());
        // A second add while the picker is still open is refused, so each colour must be picked
        // before the next one can be added.
        edit.addColorButton.performClick();
        assertEquals("Pick a color before you add another one", TestSupport.toast());
        pickRed(edit);
        // Colours 2 to 5 are added and picked in turn, and the sixth add is refused, so five is
        // the limit.
        for (int i = 2; i <= 5; i++) {
            edit.addColorButton.performClick();
            pickRed(edit);
        }
        edit.addColorButton.performClick();
        assertEquals("You can not add more colors", TestSupport.toast());
        assertEquals(5, edit.colorAdapter.getItemCount());

        edit.saveButton.performClick();
        TestSupport.run(500);
        List<QueryDocumentSnapshot> saved = documents("dresscode");
        assertEquals(1, saved.size());
        assertEquals("Girls", saved.get(0).get("title"));
        // The first dress code saved from the empty state gets number 2, and no slot past 5
        // appears in its colors map.
        assertEquals(2L, saved.get(0).get("number"));
        Map<?, ?> colors = (Map<?, ?>) saved.get(0).get("colors");
        assertEquals(1.0, colors.get("red5"));
        assertEquals(0.0, colors.get("green5"));
        assertNull(colors.get("red6"));
        assertEquals(View.VISIBLE, edit.deleteLayout.getVisibility());

        // The run lets the screen under the editor refresh with the new description and the fifth
        // colour.
        TestSupport.run(300);
        assertEquals("the screen shows the new dress code", "Pastel colours", screen.descriptionTextView.getText().toString());
        assertEquals(View.VISIBLE, screen.color5.getVisibility());
    }

    @Test
    public void organizerEditsUploadsAndDeletesThePhotoThenTheDressCode() throws Exception {
        signIn(Organizer.event(), 2, null);
        put(dresscodes + "/girls", dresscode("Girls", 1, "Long dresses", redOnly()));
        Dresscode screen = MenuScreen.open(MenuScreen.show(), "DRESS CODE", Dresscode.class);
        screen.editButton.performClick();
        DresscodeEdit edit = follow(screen, DresscodeEdit.class);
        assertEquals("Girls", edit.groupEditText.getText().toString());
        assertEquals("slot 1 plus the unused slot 2", 2, edit.colorAdapter.getItemCount());

        edit.uploadButton.performClick();
        // Uploading before a picture is chosen only shows a toast.
        assertEquals("Select an image to upload", TestSupport.toast());

        edit.galleryButton.performClick();
        pickPicture(edit, Color.rgb(200, 60, 90));
        assertNotNull(edit.cropView.crop());
        edit.uploadButton.performClick();
        TestSupport.run(1000);
        // The photo field, read straight from LocalStore, holds a file URI once the upload
        // finishes.
        String photo = (String) LocalStore.current().read(dresscodes + "/girls").get("photo");
        assertTrue(photo, photo.startsWith("file:"));
        assertEquals(View.VISIBLE, edit.deletePhotoLayout.getVisibility());

        edit.deletePhotoButton.performClick();
        choose("Delete");
        TestSupport.run(500);
        // After the confirmed delete the photo field is an empty string rather than a removed key.
        assertEquals("", LocalStore.current().read(dresscodes + "/girls").get("photo"));
        assertEquals(View.GONE, edit.deletePhotoLayout.getVisibility());

        edit.deleteButton.performClick();
        choose("Delete");
        TestSupport.run(500);
        // Deleting the dress code removes the document and finishes the editor. With nothing left,
        // the screen hides its content and its edit button.
        assertNull(LocalStore.current().read(dresscodes + "/girls"));
        assertTrue(edit.isFinishing());
        assertFalse(screen.scrollView.getVisibility() == View.VISIBLE);
        assertEquals("nothing is left to edit", View.GONE, screen.editButton.getVisibility());
    }
}
