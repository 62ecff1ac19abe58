package com.mivedor.quinceanera;

import android.content.Context;

import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The English demo event of the server's starting content (its photos, polls and playlists), entered
 * the way login enters it.
 */
public final class DemoEvent {
    private DemoEvent() {
    }

    /** The host's part: Picasso's provider and the local Spotify Web API replacement. */
    public static void host() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        spotify.WebApiServer.serve(RuntimeEnvironment.getApplication().getString(R.string.spotify_api_url));
    }

    /** The profile login leaves: userId 2 organizer, 1 guest (with the guest's id). */
    public static void signIn(int userId, String guestId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", "DemoEn").putInt("userId", userId).commit();
        new UiHelper().saveString("guestId", guestId, context);
    }

    /** Signs in and shows the event's menu. */
    public static Menu enter(int userId, String guestId) {
        signIn(userId, guestId);
        return MenuScreen.show();
    }

    /** The stored document of the event at the path, or null. */
    public static Map<String, Object> document(String path) {
        return SectionScreens.read("events/eventDemoEn/" + path);
    }
}
