/*
 * Tests the Menu screen as a guest (user id 1). One test checks how section numbers place sections
 * into the two grid columns and that the screen follows later store updates. The other checks that
 * the rating dialog from the session count stores a rating. Sections are written through
 * FirebaseFirestore, and ratings are read back from LocalStore.
 */
package com.mivedor.quinceanera.Menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * The same "profile" preferences the Menu activity reads for the event number, user id and
     * session count.
     */
    private final SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
    private String eventNumber;

    @Before
    public void enterAsGuest() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The event starts with one section, and the first test then replaces the whole list.
        eventNumber = TestSupport.createEvent("idAbout").get("eventNumber").toString();
        profile.edit().putString("eventNumber", eventNumber).putInt("userId", 1).apply();
    }

    /**
     * Builds a minimal section whose language titles are all empty, so "title" is what the grid
     * shows, in uppercase as the asserts expect.
     */
    private static Map<String, Object> section(String title, int number) {
        Map<String, Object> section = new HashMap<>();
        section.put("title", title);
        section.put("titleEs", "");
        section.put("titleEn", "");
        section.put("titlePt", "");
        section.put("icon", "sectionabout");
        section.put("storyboard", "About");
        section.put("storyboardId", "About");
        section.put("number", number);
        return section;
    }

    /**
     * column is the view id title1 or title2 inside the row's item view.
     */
    private static String title(RecyclerView list, int row, int column) {
        return ((TextView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(column)).getText().toString();
    }

    @Test
    public void sectionsUpTo100FormTheLeftColumn101To199TheRightAnd200AreHidden() {
        // The numbers sit on the range edges: 1, 3 and 100 are left; 101 and 199 are right; 200 is
        // hidden.
        List<Map<String, Object>> sections = new ArrayList<>();
        sections.add(section("uno", 1));
        sections.add(section("dos", 3));
        sections.add(section("tres", 100));
        sections.add(section("cuatro", 101));
        sections.add(section("cinco", 199));
        sections.add(section("oculto", 200));
        FirebaseFirestore.getInstance().document("events/event" + eventNumber + "/design/menu").update("sections", sections);
        Menu menu = Robolectric.buildActivity(Menu.class).setup().get();
        TestSupport.run(3000);

        RecyclerView list = menu.findViewById(R.id.listView);
        // The rows are as many as the longer column: three left entries against two right entries
        // give 3 rows.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("UNO", title(list, 0, R.id.title1));
        assertEquals("CUATRO", title(list, 0, R.id.title2));
        assertEquals("DOS", title(list, 1, R.id.title1));
        assertEquals("CINCO", title(list, 1, R.id.title2));
        assertEquals("TRES", title(list, 2, R.id.title1));
        // The last row has only a left entry, and its view type is 1.
        assertEquals(1, list.getAdapter().getItemViewType(2));

        // the menu follows the stored menu live
        sections.remove(0);
        // Writes the list again without "uno". The already open screen re-renders: DOS moves up to
        // row 0 without a new activity.
        FirebaseFirestore.getInstance().document("events/event" + eventNumber + "/design/menu").update("sections", sections);
        TestSupport.run(500);
        assertEquals("DOS", title(list, 0, R.id.title1));
    }

    @Test
    public void theRatingDialogOfTheThirdSessionStoresTheRating() {
        // Presets this event's session counter to 2, so the dialog is showing after the setup and
        // pause/resume cycles below.
        profile.edit().putInt("session" + eventNumber, 2).apply();
        ActivityController<Menu> controller = Robolectric.buildActivity(Menu.class).setup();
        TestSupport.run(3000);
        for (int resume = 1; resume <= 3; resume++) {
            // Each pause/resume cycle runs the resume path again, with 1000 ms to let it settle.
            controller.pause().resume();
            TestSupport.run(1000);
        }
        Dialog rating = ShadowDialog.getLatestDialog();
        assertTrue(rating.isShowing());
        ((RatingBar) rating.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(5f);
        TestSupport.run(500);

        // Exactly one rating document is expected, carrying the rating, the event number and the
        // language "en".
        List<String> ratings = LocalStore.current().list("purchase/settings/ratings");
        assertEquals(1, ratings.size());
        Map<String, Object> stored = LocalStore.current().read(ratings.get(0));
        assertEquals(5.0, ((Number) stored.get("rating")).doubleValue(), 0);
        assertEquals(eventNumber, stored.get("eventNumber"));
        assertEquals("en", stored.get("language"));
    }
}
