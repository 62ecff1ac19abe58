/*
 * Robolectric tests of the timeline screen and its editor, run against documents seeded with put
 * under documentPath("timeline"). A guest (signIn's second argument 1) sees places and events
 * sorted by their number field, or an empty message when none exist. The organizer (argument 2)
 * opens TimelineEdit through editButton, then adds, types, drags and saves rows, and the test
 * reads back what was stored.
 */
package com.mivedor.quinceanera.Timeline;

import static com.mivedor.quinceanera.TestSupport.documents;
import static com.mivedor.quinceanera.TestSupport.drag;
import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.documentPath;
import static com.mivedor.quinceanera.TestSupport.follow;
import static com.mivedor.quinceanera.TestSupport.put;
import static com.mivedor.quinceanera.TestSupport.signIn;
import static com.mivedor.quinceanera.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.QueryDocumentSnapshot;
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

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    @Before
    public void host() {
        // Registers Picasso's content provider in the Robolectric app before each test, so Picasso
        // has a context when the screens load pictures.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idTimeline");
    }

    /**
     * Returns the EditText with the given id in the row bound at adapter position index;
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this works
     * only for rows on screen.
     */
    private static EditText field(RecyclerView list, int index, int id) {
        return list.findViewHolderForAdapterPosition(index).itemView.findViewById(id);
    }

    @Test
    public void guestReadsPlacesAndEventsInOrder() {
        // Seeded out of order on purpose: by number the expected list is Church (0), Mass (1),
        // Hall (2), Dinner (3), so the assertions below prove the screen sorts by number, not by
        // insertion order or document id.
        put(documentPath("timeline") + "/e2", Map.of("type", "event", "time", "21:00", "description", "Dinner", "number", 3));
        put(documentPath("timeline") + "/p1", Map.of("type", "place", "title", "Church", "number", 0));
        put(documentPath("timeline") + "/p2", Map.of("type", "place", "title", "Hall", "number", 2));
        put(documentPath("timeline") + "/e1", Map.of("type", "event", "time", "12:00", "description", "Mass", "number", 1));
        signIn(Organizer.event(), 1, null);
        Timeline screen = MenuScreen.open(MenuScreen.show(), "TIMELINE", Timeline.class);

        ListView list = screen.findViewById(R.id.listView);
        // The shadow lays the adapter's rows out into the ListView; without it getChildCount would
        // not reflect the four items.
        shadowOf(list).populateItems();
        assertEquals(4, list.getChildCount());
        assertEquals("Church", text(list.getChildAt(0), R.id.title));
        // Place rows use a layout with no time view, so findViewById returns null rather than an
        // empty field.
        assertNull("a place has no time", list.getChildAt(0).findViewById(R.id.time));
        assertEquals("12:00", text(list.getChildAt(1), R.id.time));
        // An event's description is shown in the title view of its row.
        assertEquals("Mass", text(list.getChildAt(1), R.id.title));
        assertEquals("Hall", text(list.getChildAt(2), R.id.title));
        assertEquals("Dinner", text(list.getChildAt(3), R.id.title));
        // With rows present, the empty-state text is hidden.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emptyTextView).getVisibility());
    }

    @Test
    public void guestSeesTheEmptyState() {
        // No documents are seeded here, so the collection is empty.
        signIn(Organizer.event(), 1, null);
        Timeline screen = MenuScreen.open(MenuScreen.show(), "TIMELINE", Timeline.class);
        assertEquals("Timeline is not yet available", text(screen.getWindow().getDecorView(), R.id.emptyTextView));
        // The empty-state button stays hidden for a guest.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.emptyButton).getVisibility());
    }

    @Test
    public void organizerAddsDragsSavesAndDeletesPlacesAndEvents() {
        put(documentPath("timeline") + "/p1", Map.of("type", "place", "title", "Church", "number", 0));
        signIn(Organizer.event(), 2, null);
        Timeline screen = MenuScreen.open(MenuScreen.show(), "TIMELINE", Timeline.class);
        screen.findViewById(R.id.editButton).performClick();
        TestSupport.saveBeforeRowsLoad(screen, TimelineEdit.class);
        TimelineEdit edit = follow(screen, TimelineEdit.class);
        RecyclerView list = edit.findViewById(R.id.listView);
        // Only the seeded Church place is listed when the editor opens.
        assertEquals(1, list.getAdapter().getItemCount());

        // New rows are appended in click order, giving 0 Church, 1 event, 2 place, 3 event; the
        // field(...) calls below rely on these positions.
        edit.findViewById(R.id.addEventButton).performClick();
        edit.findViewById(R.id.addPlaceButton).performClick();
        edit.findViewById(R.id.addEventButton).performClick();
        TestSupport.run(300);
        assertEquals(4, list.getAdapter().getItemCount());
        EditText time = field(list, 1, R.id.time);
        // Typing the second hour digit inserts a colon: "1" then "2" gives "12:", and appending
        // "00" gives the "12:00" checked after saving.
        time.setText("1");
        time.append("2");
        assertEquals("a colon follows the hour", "12:", time.getText().toString());
        time.append("00");
        field(list, 1, R.id.title).setText("Mass");
        field(list, 2, R.id.title).setText("Hall");
        // Dragging row 0 onto row 1 gives Mass, Church, Hall, blank event; saving stores each
        // row's new position as its number, so Church is stored with number 1.
        drag(list, 0, 1);

        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        assertEquals("You have updated the timeline", toast());
        List<QueryDocumentSnapshot> stored = documents("timeline");
        // The fourth row, an event with no time or description, is not written.
        assertEquals("the blank event is not stored", 3, stored.size());
        assertEquals("Mass", stored.get(0).getString("description"));
        assertEquals("12:00", stored.get(0).getString("time"));
        assertEquals("event", stored.get(0).getString("type"));
        assertEquals("Church", stored.get(1).getString("title"));
        assertEquals(1L, (long) stored.get(1).getLong("number"));
        assertEquals("Hall", stored.get(2).getString("title"));
        assertEquals("place", stored.get(2).getString("type"));

        // After the drag, row 1 is Church; clearing its title and saving removes its document,
        // leaving Mass and Hall.
        field(list, 1, R.id.title).setText("");
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        stored = documents("timeline");
        assertEquals("an emptied place is deleted", 2, stored.size());
        assertEquals("Hall", stored.get(1).getString("title"));
    }
}
