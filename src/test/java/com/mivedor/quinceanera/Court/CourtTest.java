/*
 * Robolectric tests drive the court of honor list and its editor against court rows seeded through
 * courtRow and put under the event's court path. Each test signs in with a user id and opens the
 * screen from the menu by its label. The first test only reads: it checks which parts of each row
 * are visible and waits for a photo that Picasso loads. The second adds, reorders, saves, uploads
 * through UploadPhotos and empties rows, checking both the stored documents and what the rows
 * show. Both rely on the event that Organizer.enter sets up in host before each test.
 */
package com.mivedor.quinceanera.Court;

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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CourtTest {

    @Before
    public void host() {
        // Both tests wait for Picasso to put a bitmap into a row's photo view, so its provider is
        // set up before any screen opens.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idCourt");
    }

    /**
     * Copying into a HashMap makes the row mutable. Map.of throws on null, so callers pass empty
     * strings for unused fields. photo2 is always blank, which is why the upload intent later
     * carries an empty photo. Example: courtRow("main", 0, "Quinceañera", "Sofía", "", "", "")
     * gives a main row with no second person.
     */
    static Map<String, Object> courtRow(String type, int number, String title1, String name1, String photo1, String title2, String name2) {
        Map<String, Object> row = new HashMap<>(Map.of("type", type, "number", number, "title1", title1, "name1", name1, "photo1", photo1));
        row.putAll(Map.of("title2", title2, "name2", name2, "photo2", ""));
        return row;
    }

    @Test
    public void guestSeesMainAndRegularRowsWithNamesTitlesAndPhotos() throws Exception {
        String url = storedPicture("events/event" + Organizer.event() + "/court/q1");
        // The regular row is written first with number 1 and the main row second with number 0.
        // The assertions still expect the main row at position 0, so display order does not follow
        // write order.
        put(documentPath("court") + "/r", courtRow("regular", 1, "Chambelán", "Luis", "", "Dama", "Eva"));
        put(documentPath("court") + "/m", courtRow("main", 0, "Quinceañera", "Sofía", url, "", ""));
        signIn(Organizer.event(), 1, null);
        Court screen = MenuScreen.open(MenuScreen.show(), "COURT OF HONOR", Court.class);

        RecyclerView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emptyTextView).getVisibility());
        View main = row(list, 0);
        assertEquals("Quinceañera", text(main, R.id.title1));
        assertEquals("Sofía", text(main, R.id.name1));
        // The main row has a blank title2 and name2, so the second person's whole view is hidden
        // rather than shown empty.
        assertEquals("a lone person is shown alone", View.GONE, main.findViewById(R.id.view2).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.view1).getVisibility());
        ImageView mainPhoto = main.findViewById(R.id.photo1);
        // Picasso loads off the main thread, so waitFor polls until the drawable is a bitmap 60
        // pixels wide.
        assertTrue("the photo is loaded", waitFor(() -> mainPhoto.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) mainPhoto.getDrawable()).getBitmap().getWidth() == 60));

        View regular = row(list, 1);
        assertEquals(View.VISIBLE, regular.findViewById(R.id.view1).getVisibility());
        assertEquals(View.VISIBLE, regular.findViewById(R.id.view2).getVisibility());
        assertEquals("Luis", text(regular, R.id.name1));
        assertEquals("Dama", text(regular, R.id.title2));
        assertEquals("Eva", text(regular, R.id.name2));
    }

    @Test
    public void organizerAddsDragsSavesAndDeletesRowsAndUploadsAPhoto() throws Exception {
        put(documentPath("court") + "/m", courtRow("main", 0, "Quinceañera", "Sofía", "", "", ""));
        signIn(Organizer.event(), 2, null);
        Court screen = MenuScreen.open(MenuScreen.show(), "COURT OF HONOR", Court.class);
        screen.findViewById(R.id.editButton).performClick();
        TestSupport.saveBeforeRowsLoad(screen, CourtEdit.class);
        CourtEdit edit = follow(screen, CourtEdit.class);
        RecyclerView list = edit.findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getItemCount());

        edit.findViewById(R.id.addSmallButton).performClick();
        edit.findViewById(R.id.addLargeButton).performClick();
        // One small row and one large row are added. The run lets posted work finish before three
        // rows are counted. Row 1, the first one added, then gets a title, a first name and a
        // second name.
        TestSupport.run(300);
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) row(list, 1).findViewById(R.id.titleEditText1)).setText("Chambelán");
        ((EditText) row(list, 1).findViewById(R.id.nameEditText1)).setText("Luis");
        ((EditText) row(list, 1).findViewById(R.id.nameEditText2)).setText("Eva");

        // This row has no document yet, so its photo button only shows a toast and starts no
        // activity.
        row(list, 1).findViewById(R.id.uploadPhotoButton1).performClick();
        assertEquals("a new row is saved before its photo", "Enter and save the information before uploading a photo", toast());
        assertNull(shadowOf(edit).getNextStartedActivity());

        // Dragging position 0 to 1 moves the main row below the filled row. After the save, the
        // main row's number becomes 1, matching its new place. The third row is still blank and
        // yields no document.
        drag(list, 0, 1);
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        assertEquals("You have updated the Court of Honor", toast());
        List<QueryDocumentSnapshot> stored = documents("court");
        assertEquals("the blank row is not stored", 2, stored.size());
        assertEquals("Luis", stored.get(0).getString("name1"));
        assertEquals("Eva", stored.get(0).getString("name2"));
        assertEquals("regular", stored.get(0).getString("type"));
        assertEquals("Sofía", stored.get(1).getString("name1"));
        assertEquals("main", stored.get(1).getString("type"));
        assertEquals(1L, (long) stored.get(1).getLong("number"));

        // Row 0 now holds the saved regular row. Its second person's button builds an UploadPhotos
        // intent keyed by that document's id, with person number 2, a 240 by 240 size and the
        // empty photo2.
        row(list, 0).findViewById(R.id.uploadPhotoButton2).performClick();
        Intent upload = shadowOf(edit).getNextStartedActivity();
        assertEquals(UploadPhotos.class.getName(), upload.getComponent().getClassName());
        assertEquals(stored.get(0).getId(), upload.getStringExtra("idString"));
        assertEquals("court", upload.getStringExtra("photoSection"));
        assertEquals(2, upload.getIntExtra("personNumber", 0));
        assertEquals(240, upload.getIntExtra("height", 0));
        assertEquals(240, upload.getIntExtra("width", 0));
        assertEquals("", upload.getStringExtra("photo"));
        UploadPhotos photos = Robolectric.buildActivity(UploadPhotos.class, upload).setup().get();
        photos.findViewById(R.id.galleryButton).performClick();
        pickPicture(photos, Color.rgb(200, 60, 90));
        photos.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        photos.finish();
        // The stored photo2 contains the court path followed by the document id and the person
        // number, and the editor row picks up the 240 pixel wide bitmap.
        assertTrue(documents("court").get(0).getString("photo2").contains("/court/" + stored.get(0).getId() + "2"));
        ImageView photo2 = row(list, 0).findViewById(R.id.photo2);
        assertTrue("the row shows its new photo", waitFor(() -> photo2.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) photo2.getDrawable()).getBitmap().getWidth() == 240));

        // Clearing the three fields that were filled earlier empties the row, so the save removes
        // its document instead of storing blanks.
        for (int id : new int[] {R.id.titleEditText1, R.id.nameEditText1, R.id.nameEditText2}) {
            ((EditText) row(list, 0).findViewById(id)).setText("");
        }
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        stored = documents("court");
        assertEquals("an emptied row is deleted", 1, stored.size());
        assertEquals("Sofía", stored.get(0).getString("name1"));
    }
}
