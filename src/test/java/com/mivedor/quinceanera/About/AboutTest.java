/*
 * Drives the About section of an event through its real screens under Robolectric and checks both
 * the UI and the Firestore collection events/event<number>/about. enter must run first: it creates
 * the event, stores eventNumber in the field that entries() reads, and writes the "profile"
 * preferences that the screens consult. One test acts as the organizer (userId 2) and creates,
 * refuses, updates and illustrates the entry. The other acts as a guest (userId 1) and likes and
 * then unlikes an entry seeded straight into the store.
 */
package com.mivedor.quinceanera.About;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.mivedor.quinceanera.Menu.MenuScreen;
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
public class AboutTest {
    /**
     * The application context is used only to write the "profile" preferences; the screens opened
     * later read the same preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void host() {
        // Registered before every test so that Picasso has a context available when the About
        // screens load images.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Null until enter runs, so entries() must not be called before enter.
     */
    private String eventNumber;

    /** An event with the About section, entered as the organizer (2) or a guest (1). */
    private void enter(int userId) {
        // The event is created with the section ids "idAbout" and "idCourt". eventNumber goes
        // through toString, so a numeric value and a string value both give the same path text.
        eventNumber = TestSupport.createEvent("idAbout", "idCourt").get("eventNumber").toString();
        // Both keys go into one edit. apply updates the in-memory preferences at once, so the
        // screen opened next already sees the event and the user.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", eventNumber).putInt("userId", userId).apply();
    }

    private About openAbout() {
        // Opens the menu first and then its "ABOUT" row, which is the same path a user takes into
        // the About section.
        return MenuScreen.open(MenuScreen.show(), "ABOUT", About.class);
    }

    private QuerySnapshot entries() {
        // A one-element array lets the success lambda store the snapshot, since a lambda cannot
        // assign a local variable.
        QuerySnapshot[] result = new QuerySnapshot[1];
        FirebaseFirestore.getInstance().collection("events/event" + eventNumber + "/about").get()
                .addOnSuccessListener(snapshot -> result[0] = snapshot);
        // Gives the asynchronous get time to call its listener. If it has not called back by then,
        // null is returned and a caller's isEmpty or getDocuments fails with a
        // NullPointerException.
        TestSupport.run(100);
        return result[0];
    }

    @Test
    public void organizerCreatesEditsAndIllustratesTheEntry() {
        enter(2);
        About about = openAbout();
        // With no entry stored yet, the empty-state button and its prompt are what the organizer
        // sees.
        Button add = about.findViewById(R.id.emptyButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        assertEquals("ADD", add.getText().toString());
        assertEquals("Add text and photo to the section", ((TextView) about.findViewById(R.id.emptyTextView)).getText().toString());

        add.performClick();
        // follow hands back the AboutEdit screen that the ADD click started, so the rest of the
        // test works on the editor.
        AboutEdit edit = TestSupport.follow(about, AboutEdit.class);
        EditText first = edit.findViewById(R.id.firstTitle);
        EditText second = edit.findViewById(R.id.secondTitle);
        EditText text = edit.findViewById(R.id.aboutText);
        TextView textLabel = edit.findViewById(R.id.aboutTextLabel);

        // an empty text is refused
        first.setText("Sofía");
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(300);
        // The save is refused only with a first title and no text. The refusal shows up as the
        // text label's colour changing to the asserted ARGB value, and in the next line as an
        // empty collection.
        assertEquals(Color.argb(255, 251, 0, 73), textLabel.getCurrentTextColor());
        assertTrue(entries().isEmpty());
        // and a photo can't be uploaded before the entry is saved
        edit.findViewById(R.id.uploadButton).performClick();
        // Upload is checked before the first save succeeds, so at this point there is no document
        // for a photo to attach to.
        assertEquals("Enter and save the information before uploading a photo", TestSupport.toast());

        second.setText("My fifteen");
        text.setText("Welcome to my party");
        // Turning on likes before the first save makes the document start with likeState 1 and a
        // like count of 0.
        edit.findViewById(R.id.likesButton).performClick();
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(300);
        assertEquals("You have saved the information", TestSupport.toast());
        // The document's type "she" is also the document id the guest test writes to.
        DocumentSnapshot entry = entries().getDocuments().get(0);
        assertEquals("she", entry.getString("type"));
        assertEquals("Sofía", entry.getString("firstTitle"));
        assertEquals("Welcome to my party", entry.getString("text"));
        assertEquals(1L, (long) entry.getLong("likeState"));
        assertEquals(0L, (long) entry.getLong("likes"));

        // the entry is edited in place
        text.requestFocus();
        // The second save on the same screen writes to the existing document. The count stays at
        // 1, and the toast says "updated" instead of "saved".
        text.setText("Welcome, dear guests");
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(300);
        assertEquals("You have updated the information", TestSupport.toast());
        assertEquals(1, entries().size());
        assertEquals("Welcome, dear guests", entries().getDocuments().get(0).getString("text"));

        // a cancelled pick leaves the shown photo; a picked one is uploaded
        ImageView crop = edit.findViewById(R.id.crop_view);
        // The drawable reference is kept so that the cancel case can be checked by identity, not
        // by pixels.
        Drawable before = crop.getDrawable();
        edit.findViewById(R.id.galleryButton).performClick();
        TestSupport.cancelPicture(edit);
        assertSame(before, crop.getDrawable());
        edit.findViewById(R.id.uploadButton).performClick();
        // After a cancelled pick, upload still finds no chosen photo and asks for one.
        assertEquals("Select a photo to upload", TestSupport.toast());
        edit.findViewById(R.id.galleryButton).performClick();
        // A solid blue picture is picked, so the crop view gets a new drawable and the upload has
        // real bytes to write.
        TestSupport.pickPicture(edit, Color.BLUE);
        assertNotSame(before, crop.getDrawable());
        edit.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        assertEquals("You have uploaded the photo", TestSupport.toast());
        String photo = entries().getDocuments().get(0).getString("photo");
        // The stored photo is a file: URI under the event's about path. The URI itself is the
        // assertion message, so a failure prints it.
        assertTrue(photo, photo.startsWith("file:") && photo.contains("/events/event" + eventNumber + "/about"));
        // The file must exist and be non-empty, which shows that the upload actually wrote the
        // picture.
        assertTrue(new File(Uri.parse(photo).getPath()).length() > 0);

        // the section shows the entry
        TestSupport.run(500);
        // The About screen behind the editor has refreshed with all three saved texts.
        assertEquals("Sofía", ((TextView) about.findViewById(R.id.firstTitle)).getText().toString());
        assertEquals("My fifteen", ((TextView) about.findViewById(R.id.secondTitle)).getText().toString());
        assertEquals("Welcome, dear guests", ((TextView) about.findViewById(R.id.aboutTextView)).getText().toString());
        // After the refresh, the add button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, add.getVisibility());
    }

    @Test
    public void guestLikesAndUnlikesTheEntry() {
        // A seeded entry with 4 likes, likeState 0 and an empty second title, so the guest's
        // toggle can be traced from 4 to 5 and back to 4.
        Map<String, Object> entry = new HashMap<>();
        entry.put("type", "she");
        entry.put("firstTitle", "Sofía");
        entry.put("secondTitle", "");
        entry.put("text", "Welcome");
        entry.put("photo", "");
        entry.put("likes", 4);
        entry.put("likeState", 0);
        enter(1);
        // Written before the screen opens, so it is present on the About screen's first load.
        FirebaseFirestore.getInstance().document("events/event" + eventNumber + "/about/she").set(entry);
        About about = openAbout();
        // A guest (userId 1) gets no edit button.
        assertEquals(View.INVISIBLE, about.findViewById(R.id.editButton).getVisibility());
        // An empty secondTitle hides its view completely (GONE).
        assertEquals(View.GONE, about.findViewById(R.id.secondTitle).getVisibility());
        TextView likes = about.findViewById(R.id.likeTitle);
        assertEquals("4", likes.getText().toString());

        about.findViewById(R.id.likeButton).performClick();
        TestSupport.run(300);
        // The first tap adds one like (4 + 1 = 5) and turns the count white.
        assertEquals("5", likes.getText().toString());
        assertEquals(Color.WHITE, likes.getCurrentTextColor());
        about.findViewById(R.id.likeButton).performClick();
        TestSupport.run(300);
        assertEquals("4", likes.getText().toString());
        // After the second tap both the label and the stored count are back at 4, so liking and
        // unliking leave no net change.
        assertEquals(4L, (long) entries().getDocuments().get(0).getLong("likes"));
    }
}
