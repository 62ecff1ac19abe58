/*
 * Tests the section purchase screen for an organizer who enters with 250 coins and already owns
 * About and RSVP. The first test reaches the screen from the menu's notification view. It adds a
 * free section, pays for one with coins and fails one with money. It then places the bought
 * sections in the menu through MenuEdit and checks the resulting order. The second test lowers the
 * stored coins after the screen opens and shows that the coin payment is refused against the
 * stored balance. The helpers click a row's button, answer the payment dialog and read the
 * purchases list from the event's backend document.
 */
package com.mivedor.quinceanera.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Menu.MenuEdit;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseSectionTest {
    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(250, "idAbout", "idRsvp");
    }

    /**
     * Finds the row by its title and waits two seconds; for a paid section this leaves a payment
     * dialog open for payWithCoins.
     */
    private static void buy(PurchaseSection screen, String title) {
        TestSupport.row((RecyclerView) screen.findViewById(R.id.listView), title).findViewById(R.id.purchaseButton).performClick();
        TestSupport.run(2000);
    }

    /**
     * The neutral button of the latest dialog is the coin option; pressing it before a dialog
     * exists fails with a null dialog.
     */
    private static void payWithCoins() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.run(2000);
    }

    /**
     * Returns null if the backend document has no purchases field, and any contains call on it
     * then throws.
     */
    private static List<?> purchases() {
        return (List<?>) LocalStore.current().read("backend/event" + Organizer.event()).get("purchases");
    }

    @Test
    public void addFreeBuyWithCoinsAndFailWithMoney() {
        Menu menu = MenuScreen.show();
        menu.findViewById(R.id.notificationView).performClick();
        PurchaseSection screen = TestSupport.follow(menu, PurchaseSection.class);
        RecyclerView list = screen.findViewById(R.id.listView);
        assertEquals("the catalogue's sections less the two owned", 14, list.getAdapter().getItemCount());
        assertEquals("250 coins", ((TextView) screen.findViewById(R.id.balance)).getText().toString());

        // Timeline costs nothing, so its button reads ADD and buying it opens no payment dialog.
        assertEquals("ADD", ((TextView) TestSupport.row(list, "Timeline").findViewById(R.id.purchaseButton)).getText().toString());
        buy(screen, "Timeline");
        assertTrue(purchases().contains("idTimeline"));
        List<?> sections = (List<?>) LocalStore.current().read("events/event" + Organizer.event() + "/design/menu").get("sections");
        // The added section is appended as the last entry of the menu document's sections list.
        Map<String, Object> added = (Map<String, Object>) sections.get(sections.size() - 1);
        assertEquals("Timeline", added.get("storyboardId"));
        assertEquals("hidden until placed in the menu settings", 200L, added.get("number"));
        // The list drops from 14 to 13 because Timeline is now owned.
        assertEquals(13, list.getAdapter().getItemCount());

        buy(screen, "Court of Honor");
        payWithCoins();
        assertTrue(purchases().contains("idCourt"));
        // 250 coins less Court of Honor's 199 leaves 51, which agrees with the rate of 100 coins =
        // 1$ against a 1.99$ price.
        assertEquals(51L, LocalStore.current().read("backend/event" + Organizer.event()).get("coins"));
        assertEquals("51 coins", ((TextView) screen.findViewById(R.id.balance)).getText().toString());
        // The download field records the bought section; only its containing "court" is checked.
        assertTrue(LocalStore.current().read("backend/event" + Organizer.event()).get("download").toString().contains("court"));

        // Padrinos is bought without answering a dialog, and it ends in an error toast with no
        // purchase recorded.
        buy(screen, "Padrinos");
        assertTrue(TestSupport.toast().startsWith("Error:"));
        assertFalse(purchases().contains("idPadrinos"));

        // the organizer places the bought sections in the menu settings
        screen.findViewById(R.id.menuEditButton).performClick();
        // Each addButton tap is followed by choosing a title, and save then writes the menu;
        // bought sections follow the existing ones in the order they were added.
        MenuEdit edit = TestSupport.follow(screen, MenuEdit.class);
        edit.findViewById(R.id.addButton).performClick();
        TestSupport.choose("Timeline");
        edit.findViewById(R.id.addButton).performClick();
        TestSupport.choose("Court of Honor");
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(300);
        assertEquals(List.of("ADMINISTRATION", "ABOUT", "RSVP", "TIMELINE", "COURT OF HONOR"), MenuScreen.titles(MenuScreen.show()));
    }

    @Test
    public void coinsSpentElsewhereAreNotEnough() {
        PurchaseSection screen = Organizer.open("Purchase sections", PurchaseSection.class);
        // Writing 100 coins straight into the store stands for coins spent on another device while
        // this screen still shows 250.
        Map<String, Object> spent = new HashMap<>();
        spent.put("coins", 100);
        LocalStore.current().update("backend/event" + Organizer.event(), spent);
        buy(screen, "Padrinos");
        payWithCoins();
        assertEquals("Not enough coins to pay the purchase", TestSupport.toast());
        assertFalse(purchases().contains("idPadrinos"));
        // The coins are written as an int and read back as a Long, and both the store and the
        // label stay at 100.
        assertEquals(100L, LocalStore.current().read("backend/event" + Organizer.event()).get("coins"));
        assertEquals("100 coins", ((TextView) screen.findViewById(R.id.balance)).getText().toString());
    }
}
