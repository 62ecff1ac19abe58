/*
 * Robolectric tests of the wishlist: the gift collection with its tabs, the gift page and the
 * organizer's editor, all backed by documents seeded under gifts and read back through LocalStore.
 * A guest's reservations are checked both in each document's reservation field and in the device's
 * "reservations" list. The organizer tests cover validation, link normalising, the reservation
 * switch, photo upload, editing and deletion; signIn's second argument is 1 in the guest tests and
 * 2 in the organizer tests.
 */
package com.mivedor.quinceanera.Wishlist;

import static com.mivedor.quinceanera.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.content.Intent;
import android.widget.TextView;

import com.google.firebase.firestore.LocalStore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.mivedor.quinceanera.Other.WebController;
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WishlistTest {
    /**
     * Path prefix of the wishlist collection, set in host after Organizer.enter and used by each
     * test to seed documents.
     */
    private String gifts;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idWishlist");
        gifts = documentPath("wishlist");
    }

    private static Map<String, Object> gift(String title, int number, int reservation) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", title);
        doc.put("description", "A " + title.toLowerCase() + " for my room");
        doc.put("link", "http://www.shop.example/" + title.toLowerCase());
        doc.put("reservation", reservation);
        doc.put("photo", "");
        doc.put("number", number);
        return doc;
    }

    /**
     * Reads the title text of the collection row at position.
     */
    private static String title(WishlistCollection screen, int position) {
        return ((TextView) row(screen.recyclerView, position).findViewById(R.id.title)).getText().toString();
    }

    /**
     * The device's reserved gift ids, read per event through UiHelper like any other list setting.
     */
    private static List<String> reservations() {
        return new UiHelper().getStringList("reservations", RuntimeEnvironment.getApplication());
    }

    @Test
    public void guestBrowsesTabsReservesAndCancelsAGiftAndOpensItsBuyLink() {
        signIn(Organizer.event(), 1, "guestAna0001");
        put(gifts + "/lamp", gift("Lamp", 1, 0));
        put(gifts + "/book", gift("Book", 2, 1));
        put(gifts + "/cake", gift("Cake", 3, 2));
        WishlistCollection screen = MenuScreen.open(MenuScreen.show(), "WISHLIST", WishlistCollection.class);
        assertEquals(2, screen.tabLayout.getTabCount());
        // All three gifts count on the first tab; the second tab counts two, with Lamp first.
        assertEquals("GIFTS: 3", screen.numberTitle.getText().toString());
        screen.tabLayout.getTabAt(1).select();
        assertEquals("GIFTS: 2", screen.numberTitle.getText().toString());
        assertEquals("Lamp", title(screen, 0));

        row(screen.recyclerView, 0).performClick();
        Wishlist lamp = follow(screen, Wishlist.class);
        assertEquals("Lamp", lamp.titleView.getText().toString());
        assertEquals("RESERVE", lamp.reserveButton.getText().toString());
        lamp.reserveButton.performClick();
        TestSupport.run(500);
        // The stored counter reads back as a Long, hence 1L.
        assertEquals(1L, LocalStore.current().read(gifts + "/lamp").get("reservation"));
        // The device records the gift's document id, not its title.
        assertEquals(Arrays.asList("lamp"), reservations());
        assertEquals("CANCEL", lamp.reserveButton.getText().toString());

        lamp.linkButton.performClick();
        // The link button starts WebController with the stored link as the url extra.
        Intent web = shadowOf(lamp).getNextStartedActivity();
        assertEquals(WebController.class.getName(), web.getComponent().getClassName());
        assertEquals("http://www.shop.example/lamp", web.getStringExtra("url"));

        // Once the device holds a reservation, a third tab appears on return and is selected,
        // listing Lamp.
        comeBack(screen);
        assertEquals("my reservations", 3, screen.tabLayout.getTabCount());
        assertEquals(2, screen.tabLayout.getSelectedTabPosition());
        assertEquals("Lamp", title(screen, 0));

        // The same button now reads CANCEL, so a second press frees the gift: reservation goes
        // back to 0, the id leaves the list and the third tab disappears.
        lamp.reserveButton.performClick();
        TestSupport.run(500);
        assertEquals(0L, LocalStore.current().read(gifts + "/lamp").get("reservation"));
        assertTrue(reservations().isEmpty());
        comeBack(screen);
        assertEquals(2, screen.tabLayout.getTabCount());
    }

    @Test
    public void aDeviceHoldsAtMostTwoReservationsAndCantTakeAnotherGuestsGift() {
        signIn(Organizer.event(), 1, "guestAna0001");
        put(gifts + "/lamp", gift("Lamp", 1, 0));
        put(gifts + "/book", gift("Book", 2, 1));
        // Two ids are preloaded that match no document; the limit counts the device list alone, so
        // reserving Lamp is refused and its reservation stays 0.
        new UiHelper().saveStringSet("reservations", Arrays.asList("vase", "clock"), RuntimeEnvironment.getApplication());
        WishlistCollection screen = MenuScreen.open(MenuScreen.show(), "WISHLIST", WishlistCollection.class);

        row(screen.recyclerView, 0).performClick();
        Wishlist lamp = follow(screen, Wishlist.class);
        lamp.reserveButton.performClick();
        TestSupport.run(500);
        assertEquals("You have already reserved 2 gifts", TestSupport.toast());
        assertEquals(0L, LocalStore.current().read(gifts + "/lamp").get("reservation"));

        // Book is reserved (1) but its id is not on this device, so the guest sees RESERVED with
        // the button disabled.
        row(screen.recyclerView, 1).performClick();
        Wishlist book = follow(screen, Wishlist.class);
        assertEquals("RESERVED", book.reserveButton.getText().toString());
        assertFalse(book.reserveButton.isEnabled());
    }

    @Test
    public void organizerCreatesAGiftWithANormalisedLinkAndPhoto() throws Exception {
        signIn(Organizer.event(), 2, null);
        WishlistCollection screen = MenuScreen.open(MenuScreen.show(), "WISHLIST", WishlistCollection.class);
        // An organizer with no gifts gets an ADD button in the empty state.
        assertEquals("ADD", screen.emptyButton.getText().toString());
        screen.emptyButton.performClick();
        WishlistEdit edit = follow(screen, WishlistEdit.class);

        // A title alone is refused: nothing is saved and the description label turns red (argb
        // 255, 251, 0, 73).
        type(edit.titleInput, "Lamp");
        edit.saveButton.performClick();
        TestSupport.run(300);
        assertTrue("no gift without a description", documents("wishlist").isEmpty());
        assertEquals(android.graphics.Color.argb(255, 251, 0, 73), edit.descriptionLabel.getCurrentTextColor());

        type(edit.descriptionInput, "A reading lamp");
        type(edit.linkInput, "shop.example/lamp");
        // Switching reservation off before saving stores reservation 2.
        edit.reservationButton.performClick();
        assertEquals("Reservation disabled", edit.reservationButton.getText().toString());
        edit.saveButton.performClick();
        TestSupport.run(500);
        List<QueryDocumentSnapshot> saved = documents("wishlist");
        assertEquals(1, saved.size());
        assertEquals("http://www.shop.example/lamp", saved.get(0).get("link"));
        assertEquals(2L, saved.get(0).get("reservation"));
        // The first gift is given number 1.
        assertEquals(1L, saved.get(0).get("number"));

        edit.galleryButton.performClick();
        pickPicture(edit, Color.rgb(200, 60, 90));
        // closing the gallery again without a pick keeps the picked picture
        edit.galleryButton.performClick();
        cancelPicture(edit);
        // After the upload the stored photo is a file: URL.
        edit.uploadButton.performClick();
        TestSupport.run(1000);
        assertTrue(documents("wishlist").get(0).get("photo").toString().startsWith("file:"));
        // The collection behind the editor already lists the new gift.
        assertEquals("the list shows the new gift", "Lamp", title(screen, 0));
    }

    @Test
    public void organizerEditsAndDeletesAGiftFromItsPage() {
        signIn(Organizer.event(), 2, null);
        put(gifts + "/lamp", gift("Lamp", 1, 1));
        WishlistCollection screen = MenuScreen.open(MenuScreen.show(), "WISHLIST", WishlistCollection.class);
        row(screen.recyclerView, 0).performClick();
        Wishlist lamp = follow(screen, Wishlist.class);
        lamp.editButton.performClick();
        WishlistEdit edit = follow(lamp, WishlistEdit.class);
        // A gift already reserved (1) can't have its reservation switched in the editor.
        assertEquals("Already reserved", edit.reservationButton.getText().toString());
        assertFalse(edit.reservationButton.isEnabled());

        // type appends to the current text, so "Lamp" becomes "Lamp shade"; the gift page still
        // open behind the editor shows the new title too.
        type(edit.titleInput, " shade");
        edit.saveButton.performClick();
        TestSupport.run(500);
        assertEquals("Lamp shade", LocalStore.current().read(gifts + "/lamp").get("title"));
        assertEquals("Lamp shade", lamp.titleView.getText().toString());

        // Deleting asks for confirmation; choosing Delete removes the document and closes the
        // editor, and the gift page closes once shown again.
        edit.deleteButton.performClick();
        choose("Delete");
        assertNull(LocalStore.current().read(gifts + "/lamp"));
        assertTrue(edit.isFinishing());
        comeBack(lamp);
        assertTrue("the deleted gift's page closes", lamp.isFinishing());
    }
}
