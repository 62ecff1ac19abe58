package com.mivedor.quinceanera;

import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Signs in and shows the event's menu. */
    public static Menu enter(int userId, String guestId) {
        TestSupport.signIn("DemoEn", userId, guestId);
        return MenuScreen.show();
    }
}
