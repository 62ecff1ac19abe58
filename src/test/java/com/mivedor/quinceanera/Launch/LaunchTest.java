/*
 * Robolectric tests upload event images through FullScreenCrop and check where they land. Each
 * slot's document in the event's images collection must hold a URI naming a non-empty file.
 * organizer creates an event and writes its number and user id 2 into the profile preferences that
 * the screens read. The first test goes from the empty invitation section through a cancelled pick
 * and a real pick to the image shown in the section. The second crops the main image from an
 * explicit intent and checks that the menu takes it up.
 */
package com.mivedor.quinceanera.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Other.FullScreenCrop;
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

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String eventNumber;

    @Before
    public void organizer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // createEvent returns a map, and its event number is kept as a string for the document
        // paths.
        eventNumber = TestSupport.createEvent("idAbout", "idInvitation").get("eventNumber").toString();
        // apply updates the preferences in memory at once, so screens opened in the same test see
        // this event and user.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", eventNumber).putInt("userId", 2).apply();
    }

    private String uploaded(String slot) {
        String image = (String) LocalStore.current().read("events/event" + eventNumber + "/images/" + slot).get("image");
        // Example: for slot launch the image must contain /events/event<number>/launch, and the
        // file its URI names must not be empty.
        assertTrue(image, image.contains("/events/event" + eventNumber + "/" + slot));
        assertTrue(new File(Uri.parse(image).getPath()).length() > 0);
        return image;
    }

    @Test
    public void organizerUploadsTheInvitationImageThatTheSectionThenShows() throws InterruptedException {
        Launch launch = MenuScreen.open(MenuScreen.show(), "INVITATION", Launch.class);
        Button upload = launch.findViewById(R.id.emptyButton);
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertEquals("UPLOAD", upload.getText().toString());
        // With user id 2 the section offers both upload and edit.
        assertEquals(View.VISIBLE, launch.findViewById(R.id.editButton).getVisibility());

        upload.performClick();
        FullScreenCrop crop = TestSupport.follow(launch, FullScreenCrop.class);
        assertEquals("launch", crop.getIntent().getStringExtra("cropImage"));
        assertEquals("INVITATION", ((TextView) crop.findViewById(R.id.navigationTitle)).getText().toString());
        crop.findViewById(R.id.galleryButton).performClick();
        // A cancelled pick leaves nothing to upload, so the upload only shows a toast and writes
        // no document.
        TestSupport.cancelPicture(crop);
        crop.findViewById(R.id.uploadButton).performClick();
        assertEquals("Select an image to upload", TestSupport.toast());
        assertNull(LocalStore.current().read("events/event" + eventNumber + "/images/launch"));

        crop.findViewById(R.id.galleryButton).performClick();
        TestSupport.pickPicture(crop, Color.MAGENTA);
        crop.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        assertEquals("You have uploaded the image", TestSupport.toast());
        uploaded("launch");

        ImageView shown = launch.findViewById(R.id.launchImageView);
        // Polls at most 100 times, each a short sleep plus a run of queued work, until the section
        // shows the uploaded image.
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(30); // Picasso decodes on its own thread
            TestSupport.run(50);
        }
        assertNotNull(shown.getDrawable());
        // Once an image is shown, the upload button is hidden.
        assertEquals(View.INVISIBLE, upload.getVisibility());
    }

    @Test
    public void theMainImageIsCroppedAndUploadedToItsSlot() {
        // as the administration list starts it, with the slot and its current image
        new UiHelper().saveString("main", "", context);
        Intent intent = new Intent(context, FullScreenCrop.class).putExtra("cropImage", "main")
                .putExtra("photo", new UiHelper().getStringSetting("main", context));
        FullScreenCrop crop = Robolectric.buildActivity(FullScreenCrop.class, intent).setup().get();
        assertEquals("MAIN IMAGE", ((TextView) crop.findViewById(R.id.navigationTitle)).getText().toString());
        crop.findViewById(R.id.uploadButton).performClick();
        // The main slot's messages say photo, where the launch slot's say image.
        assertEquals("Select a photo to upload", TestSupport.toast());

        crop.findViewById(R.id.galleryButton).performClick();
        TestSupport.pickPicture(crop, Color.GREEN);
        crop.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        assertEquals("You have uploaded the photo", TestSupport.toast());
        String main = uploaded("main");
        // A finished upload also sets appAction to 1.
        assertEquals(1, new UiHelper().getIntSetting("appAction", context));

        // the menu takes it as its main image
        MenuScreen.show();
        // Once the menu has been shown, the setting holds the uploaded URI.
        assertEquals(main, new UiHelper().getStringSetting("main", context));
    }
}
