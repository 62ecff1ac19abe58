package com.mivedor.quinceanera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The demo event 700 of the starting content, entered the way login enters it, and the screens the
 * menu opens from there.
 */
public final class Event700 {
    private Event700() {
    }

    /** The host's part: Picasso's provider and the local Spotify Web API replacement. */
    public static void host() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        spotify.WebApiServer.serve(RuntimeEnvironment.getApplication().getString(R.string.spotify_api_url));
    }

    /** Saves the "profile" settings login saves: userId 2 organizer, 1 guest (with guestId). */
    public static void enter(int userId, String guestId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).edit()
                .putString("eventNumber", "700").putInt("userId", userId).commit();
        UiHelper settings = new UiHelper();
        settings.saveString("guestId", guestId, RuntimeEnvironment.getApplication());
        for (String section : new String[]{"Photos", "Polls", "Playlist"}) {
            settings.saveString(section + "NavigationTitle", section, RuntimeEnvironment.getApplication());
        }
    }

    /** Opens a section as the menu does (storyboard and storyboardId) and returns its screen. */
    public static <T extends Activity> T openFromMenu(String storyboard, Class<T> screen) {
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        new UiHelper().openActivity(storyboard, storyboard, menu);
        return start(shadowOf(menu).getNextStartedActivity(), screen);
    }

    /** Starts the screen an intent names, as the system would, and lets it load. */
    public static <T extends Activity> T start(Intent intent, Class<T> screen) {
        assertNotNull("a screen was started", intent);
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        TestSupport.run(1500);
        return activity;
    }

    /** The text of the last toast UiHelper showed. */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /** Taps the action sheet's option with this text. */
    public static void choose(String option) {
        android.view.ViewGroup sheet = (android.view.ViewGroup) ((android.view.ViewGroup) ShadowDialog.getLatestDialog()
                .getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < sheet.getChildCount(); i++) {
            if (((TextView) sheet.getChildAt(i)).getText().toString().equals(option)) {
                sheet.getChildAt(i).performClick();
                TestSupport.run(1000);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** The stored fields of a document of event 700, or null. */
    public static Map<String, Object> document(String path) throws Exception {
        com.google.android.gms.tasks.Task<DocumentSnapshot> read =
                FirebaseFirestore.getInstance().document("events/event700/" + path).get();
        TestSupport.run(200);
        return read.getResult().getData();
    }
}
