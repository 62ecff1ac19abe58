/*
 * Tests the "Create another event" screen for an organizer who enters with no coins and whose
 * first event number is kept. The first test adds and removes sections while checking the total
 * price, the per-guest line and the guest settings. It then creates a free event with Timeline
 * after signing out, landing on Onboarding with a new event. The second test shows that paid
 * totals end in a billing error. It also shows that a second free event is refused: no activity
 * starts, no backend document is added and the current event stays the first.
 */
package com.mivedor.quinceanera.Purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.Onboarding;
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
public class PurchaseTest {
    /**
     * Taken from the map that Organizer.enter returns, so the tests can tell whether
     * Organizer.event() moved to a new event.
     */
    private String firstEvent;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        firstEvent = Organizer.enter(0, "idAbout").get("eventNumber").toString();
    }

    private static String text(Purchase screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the given button id (add, remove or purchase all) in the row titled title, then waits
     * 300 ms for the total to update.
     */
    private static void tap(Purchase screen, String title, int button) {
        TestSupport.row((RecyclerView) screen.findViewById(R.id.listView), title).findViewById(button).performClick();
        TestSupport.run(300);
    }

    @Test
    public void pickSectionsSeeTheTotalAndCreateAFreeEvent() {
        Purchase screen = Organizer.open("Create another event", Purchase.class);
        assertEquals(18, ((RecyclerView) screen.findViewById(R.id.listView)).getAdapter().getItemCount());
        assertEquals("FREE", text(screen, R.id.total));
        assertEquals("CREATE", text(screen, R.id.purchaseButton));

        // the first paid section costs a cent less; the total is kept at a whole price less a cent
        tap(screen, "Court of Honor", R.id.addButton);
        // With one paid section the total is 2$ less a cent.
        assertEquals("1.99$", text(screen, R.id.total));
        assertEquals("PURCHASE", text(screen, R.id.purchaseButton));
        tap(screen, "Padrinos", R.id.addButton);
        // With two paid sections, 2$ + 2$ less a cent gives 3.99$.
        assertEquals("3.99$", text(screen, R.id.total));
        assertEquals("only 0.08$ per guest and save up to 96$*", text(screen, R.id.perGuestTitle));
        // setGuestsButton opens the guest settings, and pressing it again closes them; one plus
        // and one economy plus give 60 guests and 3$.
        screen.findViewById(R.id.setGuestsButton).performClick();
        screen.findViewById(R.id.plusButton).performClick();
        screen.findViewById(R.id.plusEconomyButton).performClick();
        assertEquals("60", text(screen, R.id.guestsNumber));
        assertEquals("3$", text(screen, R.id.economy));
        // This agrees with 3.99$ / 60 = 0.0665, shown rounded as 0.07$.
        assertEquals("only 0.07$ per guest and save up to 176$*", text(screen, R.id.perGuestTitle));
        screen.findViewById(R.id.setGuestsButton).performClick();
        TestSupport.run(300);
        // Whichever paid section remains, a single paid section still shows 1.99$.
        tap(screen, "Court of Honor", R.id.removeButton);
        assertEquals("1.99$", text(screen, R.id.total));
        tap(screen, "Padrinos", R.id.removeButton);
        assertEquals("FREE", text(screen, R.id.total));

        // A free section keeps the total FREE, so the button creates the event instead of
        // purchasing.
        tap(screen, "Timeline", R.id.addButton);
        assertEquals("FREE", text(screen, R.id.total));
        // this phone has made no free event yet: the organizer entered with the code and title
        FirebaseAuth.getInstance().signOut();
        screen.findViewById(R.id.purchaseButton).performClick();
        TestSupport.run(5000);
        // After the five-second wait the screen has started Onboarding, and Organizer.event()
        // reports the new event.
        TestSupport.follow(screen, Onboarding.class);
        String eventNumber = Organizer.event();
        assertNotEquals(firstEvent, eventNumber);
        List<?> sections = (List<?>) LocalStore.current().read("events/event" + eventNumber + "/design/menu").get("sections");
        assertEquals("Timeline", ((Map<?, ?>) sections.get(0)).get("storyboardId"));
        // The new event's paid field is stored as the double 0.0.
        assertEquals(0.0, LocalStore.current().read("backend/event" + eventNumber).get("paid"));
    }

    @Test
    public void aPaidTotalFailsInBillingAndASecondFreeEventIsRefused() {
        Purchase screen = Organizer.open("Create another event", Purchase.class);
        // Counts the backend documents before the attempts so that the test can show no event was
        // added.
        int events = LocalStore.current().list("backend").size();
        // The purchase-all row starts a paid purchase at once, which ends in an error toast.
        tap(screen, "All the sections", R.id.purchaseAllButton);
        TestSupport.run(2000);
        assertTrue(TestSupport.toast().startsWith("Error:"));
        tap(screen, "Court of Honor", R.id.addButton);
        screen.findViewById(R.id.purchaseButton).performClick();
        TestSupport.run(2000);
        assertTrue(TestSupport.toast().startsWith("Error:"));

        tap(screen, "Court of Honor", R.id.removeButton);
        tap(screen, "Timeline", R.id.addButton);
        // The organizer is still signed in here, unlike in the first test, and the free creation
        // is refused.
        screen.findViewById(R.id.purchaseButton).performClick();
        TestSupport.run(5000);
        assertEquals("You can't create free profiles anymore", TestSupport.toast());
        // No activity was started, so the screen did not move on to Onboarding.
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertEquals(events, LocalStore.current().list("backend").size());
        assertEquals(firstEvent, Organizer.event());
    }
}
