/*
 * Drives the menu editor as an organizer in Robolectric and checks both what it shows and what it
 * stores. Setup creates an event with five sections and writes its number and user id 2 into the
 * "profile" preferences, which the screens read. The single test drags, renames, removes and
 * re-adds sections, saves, and picks a position. It checks the editor's rows with shown(), the
 * stored menu document with saved() and menu(), and the guest-facing grid through MenuScreen.
 */
package com.mivedor.quinceanera.Menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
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
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp") // a phone, tall enough to show all rows
public class MenuEditTest {
    /**
     * This is the application context, so the "profile" preferences written in setup are the same
     * ones the activities under test read.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    private String eventNumber;

    @Before
    public void organizerWithAMenu() {
        // Registers PicassoProvider by hand so the screens can load images through Picasso under
        // Robolectric.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The five section ids give the starting order that the test asserts right after opening
        // the editor: ABOUT, INVITATION, COURT OF HONOR, RSVP, PHOTOS.
        eventNumber = TestSupport.createEvent("idAbout", "idInvitation", "idCourt", "idRsvp", "idPhotos").get("eventNumber").toString();
        // User id 2 is the organizer in these tests; MenuTest uses 1 for a guest.
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", eventNumber).putInt("userId", 2).apply();
    }

    private static List<String> shown(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((EditText) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /**
     * Renders each stored section as "number title", falling back to titleEn when title is empty.
     * For example, an untouched section with an empty title and titleEn "Invitation" at number 1
     * gives "1 Invitation", while a renamed one gives "102 HONOR COURT".
     */
    private String saved() {
        List<String> numbered = new ArrayList<>();
        for (Map<String, Object> section : (List<Map<String, Object>>) menu().get("sections")) {
            String title = section.get("title").toString();
            numbered.add(section.get("number") + " " + (title.isEmpty() ? section.get("titleEn") : title));
        }
        return String.join(", ", numbered);
    }

    private Map<String, Object> menu() {
        return LocalStore.current().read("events/event" + eventNumber + "/design/menu");
    }

    /** A long press on one row's icon, then a drag onto another row, as a finger does. */
    private static void drag(RecyclerView list, View from, View to) {
        // Every event in one gesture must share the same downTime, so it is taken once here.
        long down = SystemClock.uptimeMillis();
        View icon = from.findViewById(R.id.icon);
        // The icon's centre in list coordinates is the row's offset plus the icon's offset inside
        // the row.
        float x = from.getLeft() + icon.getLeft() + icon.getWidth() / 2f, y = from.getTop() + icon.getTop() + icon.getHeight() / 2f;
        // a little past the other row's middle, so the dragged row covers it
        float toX = x + (to.getLeft() - from.getLeft()) * 1.3f, toY = y + (to.getTop() - from.getTop()) * 1.3f;
        // Holding still for 1000 ms after ACTION_DOWN lets the long press register before any
        // movement.
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        TestSupport.run(1000);
        // Ten moves, 50 ms apart, each covering a tenth of the distance: step 5 is exactly halfway
        // between the icon and the target point.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + (toX - x) * step / 10, y + (toY - y) * step / 10, 0));
            TestSupport.run(50);
        }
        // The finger lifts at the target, and 500 ms lets the drop and any animation finish before
        // the rows are read.
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, toY, 0));
        TestSupport.run(500);
    }

    @Test
    public void organizerReordersRenamesHidesAndPlacesTheMenu() {
        new UiHelper().openActivity("Menu", "MenuEdit", context);
        // The intent that UiHelper started is used to build and fully set up the MenuEdit
        // activity.
        MenuEdit edit = Robolectric.buildActivity(MenuEdit.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        TestSupport.run(500);
        RecyclerView list = edit.findViewById(R.id.listView);
        assertEquals(List.of("ABOUT", "INVITATION", "COURT OF HONOR", "RSVP", "PHOTOS"), shown(list));

        // one row down in the two-column grid moves ABOUT two places
        drag(list, list.getChildAt(0), list.getChildAt(2));
        assertEquals(List.of("INVITATION", "COURT OF HONOR", "ABOUT", "RSVP", "PHOTOS"), shown(list));

        // After the drag, child 1 is COURT OF HONOR.
        EditText court = list.getChildAt(1).findViewById(R.id.title);
        court.requestFocus();
        court.setText("");
        // Pressing Done on an empty title is refused with a toast, so the section keeps a name.
        court.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("You cannot delete a section name", TestSupport.toast());
        court.setText("HONOR COURT");
        // The prefix would make the title 25 characters, but the field stops at 20.
        court.getText().insert(0, "THE GRAND OLD ");
        assertEquals("a title keeps at most 20 characters", 20, court.length());
        court.setText("HONOR COURT");

        // Removes PHOTOS (child 4) before RSVP (child 3), so removing the later row first leaves
        // the earlier index still pointing at RSVP.
        list.getChildAt(4).findViewById(R.id.removeButton).performClick();
        TestSupport.run(300);
        list.getChildAt(3).findViewById(R.id.removeButton).performClick();
        TestSupport.run(300);
        // The add dialog offers removed sections; choosing Photos appends PHOTOS at the end.
        edit.findViewById(R.id.addButton).performClick();
        TestSupport.choose("Photos");
        assertEquals(List.of("INVITATION", "HONOR COURT", "ABOUT", "PHOTOS"), shown(list));

        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(300);
        assertEquals("You have updated the main menu", TestSupport.toast());
        // Visible positions alternate between the left column (number up to 100) and the right
        // (101 to 199): first 1, second 102, third 3, fourth 104. The removed RSVP is kept but
        // hidden with number 200.
        assertEquals("1 Invitation, 102 HONOR COURT, 3 About, 104 Photos, 200 RSVP", saved());

        edit.findViewById(R.id.positionButton).performClick();
        TestSupport.choose("Low");
        // The chosen position is stored in lowercase.
        assertEquals("low", menu().get("position"));

        // the menu shows the new order, names and hidden section
        assertEquals(List.of("ADMINISTRATION", "INVITATION", "HONOR COURT", "ABOUT", "PHOTOS"), MenuScreen.titles(MenuScreen.show()));
    }
}
