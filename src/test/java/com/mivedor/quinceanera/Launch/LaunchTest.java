package com.mivedor.quinceanera.Launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Other.FullScreenCrop;
import com.mivedor.quinceanera.Other.Gallery;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void organizer() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", "40000001").putInt("userId", 2).apply();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    private static String uploaded(String slot) {
        String image = (String) LocalStore.current().read("events/event40000001/images/" + slot).get("image");
        assertTrue(image, image.contains("/events/event40000001/" + slot));
        assertTrue(new File(Uri.parse(image).getPath()).length() > 0);
        return image;
    }

    @Test
    public void organizerUploadsTheInvitationImageThatTheSectionThenShows() throws InterruptedException {
        new UiHelper().openActivity("Launch", "Launch", context);
        Launch launch = Robolectric.buildActivity(Launch.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TestSupport.run(300);
        Button upload = launch.findViewById(R.id.emptyButton);
        assertEquals(View.VISIBLE, upload.getVisibility());
        assertEquals("UPLOAD", upload.getText().toString());
        assertEquals(View.VISIBLE, launch.findViewById(R.id.editButton).getVisibility());

        upload.performClick();
        Intent started = shadowOf(launch).getNextStartedActivity();
        assertEquals("launch", started.getStringExtra("cropImage"));
        FullScreenCrop crop = Robolectric.buildActivity(FullScreenCrop.class, started).setup().get();
        assertEquals("INVITATION", ((TextView) crop.findViewById(R.id.navigationTitle)).getText().toString());
        crop.findViewById(R.id.galleryButton).performClick();
        Gallery.cancel(crop);
        crop.findViewById(R.id.uploadButton).performClick();
        assertEquals("Select an image to upload", toast());
        assertNull(LocalStore.current().read("events/event40000001/images/launch"));

        crop.findViewById(R.id.galleryButton).performClick();
        Gallery.pick(crop, Color.MAGENTA);
        crop.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        assertEquals("You have uploaded the image", toast());
        uploaded("launch");

        ImageView shown = launch.findViewById(R.id.launchImageView);
        for (int i = 0; i < 100 && shown.getDrawable() == null; i++) {
            Thread.sleep(30); // Picasso decodes on its own thread
            TestSupport.run(50);
        }
        assertNotNull(shown.getDrawable());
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
        assertEquals("Select a photo to upload", toast());

        crop.findViewById(R.id.galleryButton).performClick();
        Gallery.pick(crop, Color.GREEN);
        crop.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        assertEquals("You have uploaded the photo", toast());
        uploaded("main");
        assertEquals(1, new UiHelper().getIntSetting("appAction", context));
    }
}
