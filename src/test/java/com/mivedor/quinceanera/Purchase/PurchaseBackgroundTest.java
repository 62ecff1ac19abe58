/*
 * Drives the background purchase screen as an organizer who enters with 250 coins and the About
 * section. The test first checks each tab's item count and button label, then buys the first
 * monochrome background with coins and fails a money purchase. It then sets the bought background
 * and reads it back through the menu. Each step clicks a view and waits a fixed time with
 * TestSupport.run before reading the screen or LocalStore, so the assertions rely on the order of
 * the steps.
 */
package com.mivedor.quinceanera.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.Menu;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseBackgroundTest {
    @Before
    public void host() {
        // Registers Picasso's content provider in the Robolectric context so that image loading on
        // the screens can start.
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(250, "idAbout");
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so this helper
     * throws for a position outside the visible list.
     */
    private static Button button(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.purchaseButton);
    }

    /**
     * The one-second wait lets the list reload for the chosen tab before its item count is read.
     */
    private static void tab(PurchaseBackground screen, int index) {
        TabLayout tabs = screen.findViewById(R.id.tabs);
        tabs.getTabAt(index).select();
        TestSupport.run(1000);
    }

    @Test
    public void buyWithCoinsOrMoneyAndSetTheBackground() {
        PurchaseBackground screen = Organizer.open("Background", PurchaseBackground.class);
        RecyclerView list = screen.findViewById(R.id.listView);
        assertEquals("monochrome: two for sale", 2, list.getAdapter().getItemCount());
        assertEquals("PURCHASE", button(list, 0).getText().toString());
        tab(screen, 1);
        assertEquals("multicolor: a free one", 1, list.getAdapter().getItemCount());
        assertEquals("SET", button(list, 0).getText().toString());
        tab(screen, 2);
        assertEquals("purchased: the free one", 1, list.getAdapter().getItemCount());

        tab(screen, 0);
        // Clicking PURCHASE opens a dialog whose neutral button is the coin option.
        button(list, 0).performClick();
        TestSupport.run(500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.run(2000);
        // 250 coins less the background's price of 100 leaves 150.
        assertEquals(150L, LocalStore.current().read("backend/event" + Organizer.event()).get("coins"));
        assertTrue(((List<?>) LocalStore.current().read("backend/event" + Organizer.event()).get("purchases")).contains("idBackgroundPink"));
        // The same row now offers SET instead of PURCHASE, because the id is in purchases.
        assertEquals("SET", button(list, 0).getText().toString());

        // No dialog answer is given here; the toast starting with "Error:" and the missing id show
        // that this purchase failed.
        button(list, 1).performClick();
        TestSupport.run(2000);
        assertTrue(TestSupport.toast().startsWith("Error:"));
        assertFalse(((List<?>) LocalStore.current().read("backend/event" + Organizer.event()).get("purchases")).contains("idBackgroundBlue"));

        button(list, 0).performClick();
        TestSupport.run(2000);
        assertEquals("The image is uploaded", TestSupport.toast());
        // SET uploads the image, and its stored value is a file URI under the event's background
        // path.
        String image = LocalStore.current().read("events/event" + Organizer.event() + "/images/background").get("image").toString();
        assertTrue(new File(Uri.parse(image).getPath()).isFile());
        assertTrue(image.contains("/events/event" + Organizer.event() + "/background"));

        // Building the menu activity copies the uploaded URI into the local "background" setting
        // that is read next.
        Robolectric.buildActivity(Menu.class).setup();
        TestSupport.run(3000);
        assertEquals(image, new UiHelper().getStringSetting("background", screen));

        // A freshly opened screen rebuilds its lists, so the purchased tab now holds the free item
        // and the bought one.
        PurchaseBackground again = Organizer.open("Background", PurchaseBackground.class);
        tab(again, 2);
        assertEquals("purchased: the free one and the bought one", 2,
                ((RecyclerView) again.findViewById(R.id.listView)).getAdapter().getItemCount());
    }
}
