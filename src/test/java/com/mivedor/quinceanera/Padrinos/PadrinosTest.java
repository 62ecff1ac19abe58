/*
 * Exercises the padrinos section as a guest and as the organizer. Each test enters an event whose
 * only purchase is the padrinos section, signs in with user id 1 for a guest or 2 for the
 * organizer, and opens the section from the menu. Documents are written with put under the
 * section's document path and read back with documents; the assertions expect the padrinos in list
 * order followed by the kindWords document. In the editor test, a save is followed by 500 ms of
 * run time before anything stored is read.
 */
package com.mivedor.quinceanera.Padrinos;

import static com.mivedor.quinceanera.TestSupport.documents;
import static com.mivedor.quinceanera.TestSupport.drag;
import static com.mivedor.quinceanera.TestSupport.pickPicture;
import static com.mivedor.quinceanera.TestSupport.storedPicture;
import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.waitFor;
import static com.mivedor.quinceanera.TestSupport.documentPath;
import static com.mivedor.quinceanera.TestSupport.follow;
import static com.mivedor.quinceanera.TestSupport.put;
import static com.mivedor.quinceanera.TestSupport.row;
import static com.mivedor.quinceanera.TestSupport.signIn;
import static com.mivedor.quinceanera.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.mivedor.quinceanera.Other.UploadPhotos;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Organizer;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PadrinosTest {

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Zero coins and the single purchase id give an event with only the padrinos section; each
        // test still calls signIn with the user id it needs.
        Organizer.enter(0, "idPadrinos");
    }

    @Test
    public void guestReadsTheKindWordsAndThePadrinosWithPhotos() throws Exception {
        // storedPicture gives the address of a real picture at the p2 path, so the image check
        // below has a file to load.
        String url = storedPicture("events/event" + Organizer.event() + "/padrinos/p2");
        // The kindWords document shares the collection with the padrinos, with a number of 9999,
        // well above the padrinos' 0 and 1.
        put(documentPath("padrinos") + "/kindWords", Map.of("text", "Thank you all", "number", 9999));
        // p2 is written before p1 but carries number 1, so the rows follow number rather than
        // write order: Music, with number 0, comes first.
        put(documentPath("padrinos") + "/p2", Map.of("title", "Cake", "name", "Rosa", "photo", url, "number", 1));
        put(documentPath("padrinos") + "/p1", Map.of("title", "Music", "name", "Pedro", "photo", "", "number", 0));
        // User id 1 is a guest, so the edit button stays hidden.
        signIn(Organizer.event(), 1, null);
        Padrinos screen = MenuScreen.open(MenuScreen.show(), "PADRINOS", Padrinos.class);

        assertEquals(View.INVISIBLE, screen.findViewById(R.id.editButton).getVisibility());
        assertEquals("Thank you all", text(screen.getWindow().getDecorView(), R.id.kindWordsTextView));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emptyTextView).getVisibility());
        RecyclerView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Music", text(row(list, 0), R.id.title));
        assertEquals("Pedro", text(row(list, 0), R.id.name));
        assertEquals("Rosa", text(row(list, 1), R.id.name));
        ImageView rosa = row(list, 1).findViewById(R.id.imageView);
        // waitFor polls until Picasso has set a bitmap; in this list row the loaded bitmap is
        // expected to be 60 wide, while the editor row later expects 240.
        assertTrue("the photo is loaded", waitFor(() -> rosa.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) rosa.getDrawable()).getBitmap().getWidth() == 60));
    }

    @Test
    public void emptyPadrinosShowTheEmptyStateAndTheOrganizerIsOfferedToAddThem() {
        // User id 2 with no padrinos stored gives the empty text together with an ADD button that
        // leads to the editor.
        signIn(Organizer.event(), 2, null);
        Padrinos screen = MenuScreen.open(MenuScreen.show(), "PADRINOS", Padrinos.class);
        assertEquals("Add your Padrinos list", text(screen.getWindow().getDecorView(), R.id.emptyTextView));
        Button add = screen.findViewById(R.id.emptyButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals("ADD", add.getText().toString());
        add.performClick();
        // Only the started intent's class is checked; the editor is not built here.
        assertEquals(PadrinosEdit.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void organizerWritesKindWordsAddsDragsSavesDeletesAndUploadsAPhoto() throws Exception {
        put(documentPath("padrinos") + "/p1", Map.of("title", "Music", "name", "Pedro", "photo", "", "number", 0));
        signIn(Organizer.event(), 2, null);
        Padrinos screen = MenuScreen.open(MenuScreen.show(), "PADRINOS", Padrinos.class);
        screen.findViewById(R.id.editButton).performClick();
        PadrinosEdit edit = follow(screen, PadrinosEdit.class);
        RecyclerView list = edit.findViewById(R.id.listView);
        // The editor starts with the one stored padrino.
        assertEquals(1, list.getAdapter().getItemCount());

        ((EditText) edit.findViewById(R.id.kindWordsEditText)).setText("Thank you all");
        // Two taps add two blank rows; after 300 ms the list holds the stored row plus both of
        // them.
        edit.findViewById(R.id.addPadrinoButton).performClick();
        edit.findViewById(R.id.addPadrinoButton).performClick();
        TestSupport.run(300);
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) row(list, 1).findViewById(R.id.titleEditText)).setText("Cake");
        ((EditText) row(list, 1).findViewById(R.id.nameEditText)).setText("Rosa");
        // Row 1 has text but no saved document yet, so its upload button only shows a toast and
        // starts nothing.
        row(list, 1).findViewById(R.id.uploadPhotoButton).performClick();
        assertEquals("Enter and save the Padrinos info before uploading a photo", toast());
        assertNull(shadowOf(edit).getNextStartedActivity());
        // Dragging row 0 onto 1 gives Rosa, Pedro, blank, and the save stores that order.
        drag(list, 0, 1);

        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        assertEquals("You have updated the Padrinos list", toast());
        List<QueryDocumentSnapshot> stored = documents("padrinos");
        // The blank third row is skipped, leaving the two named rows and kindWords.
        assertEquals("two padrinos (the blank row is not stored) and the kind words", 3, stored.size());
        assertEquals("Rosa", stored.get(0).getString("name"));
        assertEquals("Pedro", stored.get(1).getString("name"));
        // Pedro's number moved from 0 to 1 because of the drag.
        assertEquals(1L, (long) stored.get(1).getLong("number"));
        assertEquals("kindWords", stored.get(2).getId());
        assertEquals("Thank you all", stored.get(2).getString("text"));

        // Once saved, row 0 has a document id, so its upload button now starts the photo screen
        // with that id, the padrinos section and a 240 by 240 size.
        row(list, 0).findViewById(R.id.uploadPhotoButton).performClick();
        Intent upload = shadowOf(edit).getNextStartedActivity();
        assertEquals(UploadPhotos.class.getName(), upload.getComponent().getClassName());
        assertEquals(stored.get(0).getId(), upload.getStringExtra("idString"));
        assertEquals("padrinos", upload.getStringExtra("photoSection"));
        assertEquals(240, upload.getIntExtra("height", 0));
        assertEquals(240, upload.getIntExtra("width", 0));
        // The captured intent is built into a real upload screen, so the photo goes through the
        // same path as in UploadPhotosTest.
        UploadPhotos photos = Robolectric.buildActivity(UploadPhotos.class, upload).setup().get();
        photos.findViewById(R.id.galleryButton).performClick();
        pickPicture(photos, Color.rgb(200, 60, 90));
        photos.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        // After the upload screen is closed, the stored photo address must contain the row's id
        // and the editor row must show the new 240-wide picture.
        photos.finish();
        assertTrue(documents("padrinos").get(0).getString("photo").contains("/padrinos/" + stored.get(0).getId()));
        ImageView photo = row(list, 0).findViewById(R.id.imageView);
        assertTrue("the row shows its new photo", waitFor(() -> photo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth() == 240));

        ((EditText) row(list, 1).findViewById(R.id.titleEditText)).setText("");
        ((EditText) row(list, 1).findViewById(R.id.nameEditText)).setText("");
        // Clearing both fields of row 1 and saving deletes Pedro's document, leaving Rosa and
        // kindWords.
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        stored = documents("padrinos");
        assertEquals("an emptied padrino is deleted", 2, stored.size());
        assertEquals("Rosa", stored.get(0).getString("name"));
    }
}
