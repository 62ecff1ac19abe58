/*
 * Robolectric tests of the seating plan. They cover the guest screen, which shows the stored chart
 * and the tables sorted by number with guest lists that expand and a name search, and its empty
 * state. They also cover the organizer's edit screen, which adds, drags, saves and empties tables
 * and uploads and deletes the chart. Each test stores documents or a picture through TestSupport,
 * then signs in as guest (role 1) or organizer (role 2) and opens the screen from the menu's
 * SEATINGS entry. It then taps views and checks what they show, the toasts, the Firestore
 * documents and the chart file.
 */
package com.mivedor.quinceanera.Seatings;

import static com.mivedor.quinceanera.TestSupport.documents;
import static com.mivedor.quinceanera.TestSupport.drag;
import static com.mivedor.quinceanera.TestSupport.pickPicture;
import static com.mivedor.quinceanera.TestSupport.storedPicture;
import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.waitFor;
import static com.mivedor.quinceanera.TestSupport.choose;
import static com.mivedor.quinceanera.TestSupport.documentPath;
import static com.mivedor.quinceanera.TestSupport.follow;
import static com.mivedor.quinceanera.TestSupport.put;
import static com.mivedor.quinceanera.TestSupport.row;
import static com.mivedor.quinceanera.TestSupport.signIn;
import static com.mivedor.quinceanera.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Organizer;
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
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SeatingsTest {

    /**
     * Runs before every test. Robolectric does not start manifest content providers on its own, so
     * Picasso's provider is set up here so that Picasso can load the chart. The event entered next
     * is the one that Organizer.event() returns to chart() and documentPath.
     */
    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idSeatings");
    }

    /**
     * The local file where this host keeps whatever is stored at the chart's Storage path, the
     * same path that storedPicture fills. The tests check it with isFile and exists.
     */
    private static File chart() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "firebase-storage/events/event" + Organizer.event() + "/seatings");
    }

    @Test
    public void guestSeesTheChartOpensTablesAndFindsAGuestsTable() throws Exception {
        // The tables are written with the higher number first, so the screen must sort by "number"
        // and not by the order they were written in. The guests are written with and without a
        // space after the comma, and both forms show as one name per line.
        put(documentPath("seatings") + "/t2", Map.of("title", "Table 2", "guests", "Eva,Sol", "number", 1));
        put(documentPath("seatings") + "/t1", Map.of("title", "Table 1", "guests", "Ana, Luis", "number", 0));
        // Gives the event a chart picture, so the screen has something to load into
        // seatingImageView.
        storedPicture("events/event" + Organizer.event() + "/seatings");
        signIn(Organizer.event(), 1, null);
        Seatings screen = MenuScreen.open(MenuScreen.show(), "SEATINGS", Seatings.class);
        ImageView chart = screen.findViewById(R.id.seatingImageView);
        assertTrue("the chart is shown", waitFor(() -> chart.getDrawable() != null));
        // The chart URL that the screen keeps in settings is the stored picture's download URL,
        // which resolves to a local file in this host.
        assertTrue(new UiHelper().getStringSetting("seatingsURL", screen).startsWith("file:"));
        // A guest (role 1) gets no edit button.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.editButton).getVisibility());
        RecyclerView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Table 1", text(row(list, 0), R.id.title));
        View guests = row(list, 0).findViewById(R.id.expandableLayout);
        // Guest lists start collapsed, and a tap on the row's view opens them.
        assertEquals(View.GONE, guests.getVisibility());
        row(list, 0).findViewById(R.id.view).performClick();
        assertEquals(View.VISIBLE, guests.getVisibility());
        assertEquals("Ana\nLuis", text(row(list, 0), R.id.guests));
        assertEquals("Eva\nSol", text(row(list, 1), R.id.guests));

        EditText search = screen.findViewById(R.id.searchEditText);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Searching "Sol" keeps only the table whose guests contain that name, so "Table 2"
        // becomes row 0. The 300 ms lets the filtering run on the looper.
        search.setText("Sol");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.run(300);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Table 2", text(row(list, 0), R.id.title));

        // The match is case-sensitive: "sol" finds nothing, so a toast appears and the list keeps
        // its previous single row instead of emptying.
        search.setText("sol");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.run(300);
        assertEquals("the search matches the names as written", "No results for this search", toast());
        assertEquals(1, list.getAdapter().getItemCount());

        // An empty search shows both tables again.
        search.setText("");
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.run(300);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /**
     * With no tables and no chart stored, the empty message shows, and both the search field and
     * the empty-state button stay invisible.
     */
    @Test
    public void guestSeesTheEmptyStateWithoutTablesOrChart() {
        signIn(Organizer.event(), 1, null);
        Seatings screen = MenuScreen.open(MenuScreen.show(), "SEATINGS", Seatings.class);
        assertEquals("Seating plan is not yet available", ((TextView) screen.findViewById(R.id.emptyTextView)).getText().toString());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.searchEditText).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emptyButton).getVisibility());
    }

    /**
     * Role 2 is the organizer, who gets the edit button.
     */
    @Test
    public void organizerAddsReordersSavesAndDeletesTablesAndUploadsTheChart() throws Exception {
        put(documentPath("seatings") + "/t1", Map.of("title", "Table 1", "guests", "Ana", "number", 0));
        signIn(Organizer.event(), 2, null);
        Seatings screen = MenuScreen.open(MenuScreen.show(), "SEATINGS", Seatings.class);
        screen.findViewById(R.id.editButton).performClick();
        // Builds a second SeatingsEdit from the same intent and taps SAVE before its rows arrive.
        // It uses peek, which leaves the intent in place for the follow below to consume.
        TestSupport.saveBeforeRowsLoad(screen, SeatingsEdit.class);
        SeatingsEdit edit = follow(screen, SeatingsEdit.class);
        RecyclerView list = edit.findViewById(R.id.listView);
        // The delete layout stays hidden until a chart has been uploaded.
        assertEquals(View.GONE, edit.findViewById(R.id.deleteLayout).getVisibility());

        // Two taps add two blank tables to the one stored table, which makes 3 rows.
        edit.findViewById(R.id.addTableButton).performClick();
        edit.findViewById(R.id.addTableButton).performClick();
        TestSupport.run(300);
        assertEquals(3, list.getAdapter().getItemCount());
        ((EditText) row(list, 1).findViewById(R.id.title)).setText("Table 2");
        EditText guests = row(list, 1).findViewById(R.id.guests);
        guests.setText("Eva,");
        // Typing a comma makes the field insert a space after it, so "Eva," becomes "Eva, ".
        assertEquals("a comma gets its space", "Eva, ", guests.getText().toString());
        guests.append("Sol");
        // Dragging row 0 onto row 1 swaps them, so the new table comes first.
        drag(list, 0, 1);
        assertEquals("Table 2", text(row(list, 0), R.id.title));

        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        assertEquals("You have updated the seating plan", toast());
        List<QueryDocumentSnapshot> stored = documents("seatings");
        // documents() sorts by number. After the drag, "Table 2" is saved with number 0 and "Table
        // 1" with number 1. The blank third row is skipped.
        assertEquals("the blank third table is not stored", 2, stored.size());
        assertEquals("Table 2", stored.get(0).getString("title"));
        assertEquals("Eva, Sol", stored.get(0).getString("guests"));
        assertEquals("Table 1", stored.get(1).getString("title"));
        assertEquals(1L, (long) stored.get(1).getLong("number"));

        ((EditText) row(list, 1).findViewById(R.id.title)).setText("");
        ((EditText) row(list, 1).findViewById(R.id.guests)).setText("");
        // Clearing both the title and the guests of the stored "Table 1" makes SAVE delete its
        // document, which leaves 1.
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        stored = documents("seatings");
        assertEquals("an emptied table is deleted", 1, stored.size());
        assertEquals("Table 2", stored.get(0).getString("title"));

        edit.findViewById(R.id.uploadButton).performClick();
        // UPLOAD without a picked picture only shows a toast.
        assertEquals("Select an image to upload", toast());
        edit.findViewById(R.id.galleryButton).performClick();
        // Answers the gallery with a 120x90 PNG filled with that colour.
        pickPicture(edit, Color.rgb(200, 60, 90));
        // closing the gallery again without a pick keeps the picked picture
        edit.findViewById(R.id.galleryButton).performClick();
        TestSupport.cancelPicture(edit);
        edit.findViewById(R.id.uploadButton).performClick();
        TestSupport.run(500);
        // After the upload the chart file exists, and the delete layout appears.
        assertTrue("the chart is stored", chart().isFile());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.deleteLayout).getVisibility());

        edit.findViewById(R.id.deleteButton).performClick();
        // Confirms "Delete" in the action sheet. This removes the file, clears the image view and
        // empties the seatingsURL setting.
        choose("Delete");
        assertFalse("the chart is removed", chart().exists());
        assertNull(((ImageView) edit.findViewById(R.id.seatingImageView)).getDrawable());
        assertEquals("", new UiHelper().getStringSetting("seatingsURL", edit));
    }
}
