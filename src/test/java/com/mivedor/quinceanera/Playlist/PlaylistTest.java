/*
 * Robolectric tests for the playlist screen of the demo event. The tests cover a guest's voting,
 * preview playback and opening a track link, and the organizer editing, deleting and creating
 * playlists. A final test searches tracks and adds one with its cover colour. Each test opens
 * Playlist through the menu and then checks views and the LocalStore documents under
 * events/eventDemoEn/playlists. ShadowMediaPlayer stands in for playback, so each preview URL must
 * be registered before it is played.
 */
package com.mivedor.quinceanera.Playlist;

import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.DemoEvent;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.mivedor.quinceanera.UiHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Map;

/**
 * The assertions rely on two playlists, Vals and Fiesta, and the tracks seeded for the demo event
 * being in place before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    @Before
    public void host() throws Exception {
        // Each test starts from a newly hosted demo event, so vote counts and playlist changes do
        // not leak between tests.
        DemoEvent.host();
    }

    /**
     * Covers a guest voting on tracks, the list reordering by votes, a preview playing and
     * stopping, and the track link opening.
     */
    @Test
    public void tracksAreListedByVotesAndAGuestVotesPlaysAPreviewAndOpensTheTrack() throws Exception {
        Playlist playlist = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "PLAYLIST", Playlist.class);
        assertEquals(2, playlist.tabs.getTabCount());
        RecyclerView tracks = playlist.findViewById(R.id.listView);
        // "La Bamba" with 5 votes comes before "Tiempo de vals", so the tracks are sorted by votes
        // in descending order.
        assertEquals("La Bamba", text(row(tracks, 0), R.id.track));
        assertEquals("5", text(row(tracks, 0), R.id.voteTitle));
        assertEquals("Tiempo de vals", text(row(tracks, 1), R.id.track));

        // Row 1 is trackVals1, which has 3 votes before this tap.
        row(tracks, 1).findViewById(R.id.voteButton).performClick();
        TestSupport.run(500);
        assertEquals(4L, LocalStore.current().read("events/eventDemoEn/playlists/trackVals1").get("votes"));
        // The device keeps the track's idVotes value, not its document id, in the "votesList"
        // setting.
        assertTrue(new UiHelper().getStringList("votesList", RuntimeEnvironment.getApplication()).contains("10qtvals01"));
        // A change made directly in Firestore, as another device would make it, reaches the list
        // through its listener.
        FirebaseFirestore.getInstance().document("events/eventDemoEn/playlists/trackVals1").update("votes", 6);
        TestSupport.run(500);
        // At 6 votes against 5, "Tiempo de vals" moves to row 0.
        assertEquals("more votes move a track up", "Tiempo de vals", text(row(tracks, 0), R.id.track));
        row(tracks, 0).findViewById(R.id.voteButton).performClick();
        TestSupport.run(500);
        // Because the vote is already in votesList, this tap takes it back, so 6 becomes 5.
        assertEquals("a second tap takes the vote back", 5L, LocalStore.current().read("events/eventDemoEn/playlists/trackVals1").get("votes"));

        String preview = playlist.tracks.get(1).get("previewUrl").toString();
        // ShadowMediaPlayer can only prepare a data source it knows about. The entry gives this
        // preview a duration of 1000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist, Uri.parse(preview)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // EMULATE makes the shadow player handle calls in the wrong state as the real player
        // would, so calls made while it is still preparing are part of the test.
        shadowOf(playlist.adapter.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        TextView play = row(tracks, 1).findViewById(R.id.playButton);
        play.performClick();
        TestSupport.run(300);
        assertEquals("STOP", play.getText().toString());
        assertTrue(playlist.adapter.mediaPlayer.isPlaying());
        play.performClick();
        assertEquals("PLAY", play.getText().toString());
        assertFalse(playlist.adapter.mediaPlayer.isPlaying());
        String other = playlist.tracks.get(0).get("previewUrl").toString();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist, Uri.parse(other)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        TextView otherPlay = row(tracks, 0).findViewById(R.id.playButton);
        // Restarting the first preview and at once tapping another checks that a second track can
        // take over while the first is still preparing.
        play.performClick();
        otherPlay.performClick();
        TestSupport.run(300);
        assertEquals("another preview while the first still prepares", "STOP", otherPlay.getText().toString());
        assertTrue(playlist.adapter.mediaPlayer.isPlaying());
        otherPlay.performClick();

        // The Spotify button opens the track's spotifyUrl in WebController with "?nd=1" appended.
        row(tracks, 1).findViewById(R.id.spotifyButton).performClick();
        Intent web = shadowOf(playlist).getNextStartedActivity();
        assertEquals(WebController.class.getName(), web.getComponent().getClassName());
        assertEquals(playlist.tracks.get(1).get("spotifyUrl") + "?nd=1", web.getStringExtra("url"));

        // The second tab, Fiesta, has 2 tracks, no vote buttons and no add-track layout.
        playlist.tabs.getTabAt(1).select();
        TestSupport.run(500);
        assertEquals(2, tracks.getAdapter().getItemCount());
        assertEquals("no votes in this playlist", View.GONE, row(tracks, 0).findViewById(R.id.voteButton).getVisibility());
        assertEquals(View.GONE, playlist.addTrackLayout.getVisibility());
    }

    /**
     * Covers the organizer editing the Vals playlist, deleting one of its tracks, creating a
     * "Cena" playlist, and then deleting Vals.
     */
    @Test
    public void theOrganizerEditsAPlaylistDeletesATrackAndCreatesAnother() throws Exception {
        Playlist playlist = MenuScreen.open(DemoEvent.enter(2, ""), "PLAYLIST", Playlist.class);
        playlist.editButton.performClick();
        PlaylistEdit edit = TestSupport.follow(playlist, PlaylistEdit.class);
        assertEquals("Vals", edit.titleEditText.getText().toString());
        edit.titleEditText.setText("");
        edit.saveButton.performClick();
        // An empty title is refused by turning its label to the error colour argb(255, 251, 0,
        // 73).
        assertEquals("a title is needed", Color.argb(255, 251, 0, 73), edit.titleTextView.getCurrentTextColor());
        edit.titleEditText.setText("Vals de honor");
        // The votes and suggestions buttons each flip a flag, and both are saved as false. The
        // suggestions flag is stored as "open".
        edit.votesButton.performClick();
        edit.suggestionsButton.performClick();
        edit.saveButton.performClick();
        TestSupport.run(500);
        Map<String, Object> saved = LocalStore.current().read("events/eventDemoEn/playlists/titles/playlists/playlistVals");
        assertEquals("Vals de honor", saved.get("title"));
        assertEquals(false, saved.get("votes"));
        assertEquals(false, saved.get("open"));

        RecyclerView tracks = edit.findViewById(R.id.listView);
        assertEquals(2, tracks.getAdapter().getItemCount());
        // The id is kept so the test can check that this track's document is gone after the
        // deletion.
        String first = edit.playlistIds.get(0);
        // the covers the playlist screen behind is loading arrive before a track goes
        assertTrue(TestSupport.waitFor(playlist.images::isEmpty));
        // Deleting a row removes that track's document and shrinks the edit list from 2 to 1.
        row(tracks, 0).findViewById(R.id.deleteButton).performClick();
        TestSupport.choose("Delete");
        assertNull(LocalStore.current().read("events/eventDemoEn/playlists/" + first));
        assertEquals(1, tracks.getAdapter().getItemCount());

        playlist.addButton.performClick();
        TestSupport.choose("Add playlist");
        PlaylistEdit created = TestSupport.follow(playlist, PlaylistEdit.class);
        created.titleEditText.setText("Cena");
        created.saveButton.performClick();
        TestSupport.run(500);
        Map<String, Object> added = LocalStore.current().read("events/eventDemoEn/playlists/titles/playlists/" + created.playlistId);
        assertEquals("Cena", added.get("title"));
        // The new playlist gets number 3 after the two existing playlists, and it starts with
        // deleted false.
        assertEquals(3L, added.get("number"));
        assertEquals(false, added.get("deleted"));
        created.addTrackButton.performClick();
        // Add track passes the playlist's number on to the screen it starts.
        assertEquals(3, shadowOf(created).getNextStartedActivity().getIntExtra("playlistNumber", 0));

        // Deleting Vals keeps its document and sets "deleted" to true instead of removing it.
        edit.deleteButton.performClick();
        TestSupport.choose("Delete");
        assertEquals("deleted playlists are kept, marked", true, LocalStore.current().read("events/eventDemoEn/playlists/titles/playlists/playlistVals").get("deleted"));
        TestSupport.run(500);
        // Cena takes the place of the deleted Vals, so there are still 2 tabs, and Fiesta comes
        // first.
        assertEquals(2, playlist.tabs.getTabCount());
        assertEquals("Fiesta", playlist.tabs.getTabAt(0).getText().toString());
    }

    /**
     * Native graphics give real bitmap pixels, which the cover colour checked below is computed
     * from.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSearchListsTheMatchingTracksAndAddWritesOneWithItsCoverColour() throws Exception {
        Playlist playlist = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "PLAYLIST", Playlist.class);
        playlist.addTrackButton.performClick();
        PlaylistAdd add = TestSupport.follow(playlist, PlaylistAdd.class);
        RecyclerView found = add.findViewById(R.id.listView);
        // Searching with the field still empty returns no rows.
        add.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestSupport.run(1000);
        assertEquals("an empty search finds nothing", 0, found.getAdapter().getItemCount());

        add.searchEditText.setText("shakira");
        add.searchEditText.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Search results come back asynchronously, so the test waits until the list is filled.
        TestSupport.waitFor(() -> found.getAdapter().getItemCount() > 0);
        TestSupport.run(100);
        // The waits end when add.picassoTargets is empty, after which the colour can be read.
        TestSupport.waitFor(() -> add.picassoTargets.isEmpty());
        assertEquals(2, found.getAdapter().getItemCount());
        assertEquals("Waka Waka (Esto es África)", text(row(found, 0), R.id.track));
        assertEquals("Shakira", text(row(found, 0), R.id.artist));
        TextView addButton = row(found, 0).findViewById(R.id.addButton);
        assertEquals("ADD", addButton.getText().toString());
        addButton.performClick();
        TestSupport.run(1000);
        assertEquals("ADDED", text(row(found, 0), R.id.addButton));

        // The written track is found through its "id" field, because its document id is not known
        // to the test.
        Task<QuerySnapshot> read = FirebaseFirestore.getInstance()
                .collection("events/eventDemoEn/playlists").whereEqualTo("id", "0qtwaka05").get();
        TestSupport.run(200);
        Map<String, Object> track = read.getResult().getDocuments().get(0).getData();
        // The track joins playlist number 1, the selected first tab. Its idVotes is that number
        // followed by the id: 1 and "0qtwaka05" give "10qtwaka05".
        assertEquals(1L, track.get("playlistNumber"));
        assertEquals("10qtwaka05", track.get("idVotes"));
        assertEquals(0L, track.get("votes"));
        Map<String, Object> colour = (Map<String, Object>) track.get("color");
        // Colour channels are stored as fractions of 255: 0x7f / 255.0 is about 0.498. The 0.04
        // tolerance allows for small rounding in the computed colour.
        assertEquals("the cover's colour", 0x7f / 255.0, ((Number) colour.get("red")).doubleValue(), 0.04);
        assertEquals(0x9a / 255.0, ((Number) colour.get("green")).doubleValue(), 0.04);

        add.finish();
        TestSupport.run(500);
        // Back on Playlist, the first tab holds its 2 tracks plus the added one, 3 in all.
        assertEquals(3, ((RecyclerView) playlist.findViewById(R.id.listView)).getAdapter().getItemCount());
    }
}
