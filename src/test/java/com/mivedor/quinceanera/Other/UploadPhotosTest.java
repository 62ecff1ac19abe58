/*
 * Checks that the photo upload screen stores a picked picture under the event's section and row,
 * with the person number choosing the field. The @Before step creates an event with the court and
 * padrinos sections and writes its number and user id 2 into the profile preferences that the
 * screen reads. open builds the screen with the extras the editors pass, upload picks a coloured
 * picture and waits for the success toast, and stored checks the saved address and that its file
 * has content.
 */
package com.mivedor.quinceanera.Other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UploadPhotosTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private String eventNumber;

    @Before
    public void organizer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Only the event number is kept from the created event, because every path this test
        // writes or reads is built from it.
        eventNumber = TestSupport.createEvent("idCourt", "idPadrinos").get("eventNumber").toString();
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", eventNumber).putInt("userId", 2).apply();
    }

    /** The screen as the court and padrinos editors start it for one person of a row. */
    private UploadPhotos open(String section, int person) {
        // The photo extra is empty, as for a person with no photo yet; height and width are 240,
        // the values the padrinos editor passes.
        Intent intent = new Intent(context, UploadPhotos.class).putExtra("idString", "row1")
                .putExtra("photoSection", section).putExtra("personNumber", person)
                .putExtra("height", 240).putExtra("width", 240).putExtra("photo", "");
        return Robolectric.buildActivity(UploadPhotos.class, intent).setup().get();
    }

    private void upload(UploadPhotos screen, int color) {
        screen.findViewById(R.id.galleryButton).performClick();
        TestSupport.pickPicture(screen, color);
        screen.findViewById(R.id.uploadButton).performClick();
        // Runs 500 ms of pending work so the toast and the stored write exist before they are
        // checked.
        TestSupport.run(500);
        assertEquals("You have uploaded the photo", TestSupport.toast());
    }

    private static void stored(String url, String path) {
        // The url doubles as the assertion message, so a failure shows the address that was
        // stored.
        assertTrue(url, url.contains(path));
        // getPath turns a file: address into a local path, and File.length returns 0 both for a
        // missing file and for an empty one.
        assertTrue(new File(Uri.parse(url).getPath()).length() > 0);
    }

    @Test
    public void aPersonsPhotoLandsInItsRowAndField() {
        Map<String, Object> row = new HashMap<>();
        row.put("photo1", "file:/first.jpg");
        // Seeds the row with a first photo so the upload for person 2 can be shown to leave photo1
        // untouched.
        FirebaseFirestore.getInstance().document("events/event" + eventNumber + "/court/row1").set(row);

        UploadPhotos court = open("court", 2);
        // Uploading with nothing chosen, and again after the gallery pick is cancelled, shows only
        // the selection toast.
        court.findViewById(R.id.uploadButton).performClick();
        assertEquals("Select a photo to upload", TestSupport.toast());
        court.findViewById(R.id.galleryButton).performClick();
        TestSupport.cancelPicture(court);
        court.findViewById(R.id.uploadButton).performClick();
        assertEquals("Select a photo to upload", TestSupport.toast());
        upload(court, Color.YELLOW);
        Map<String, Object> courtRow = LocalStore.current().read("events/event" + eventNumber + "/court/row1");
        // Person 2 of the court section fills photo2, and the stored path ends in the row id
        // followed by the person number: row1 plus 2 gives row12.
        stored((String) courtRow.get("photo2"), "/events/event" + eventNumber + "/court/row12");
        assertEquals("file:/first.jpg", courtRow.get("photo1"));

        // The padrinos section stores into its single photo field, and its path uses the row id
        // alone even though person 1 is passed.
        upload(open("padrinos", 1), Color.CYAN);
        stored((String) LocalStore.current().read("events/event" + eventNumber + "/padrinos/row1").get("photo"), "/events/event" + eventNumber + "/padrinos/row1");
    }
}
