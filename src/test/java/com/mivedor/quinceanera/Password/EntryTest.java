/*
 * Walks each way into an event from the code screen: creating a free event through the packages
 * and onboarding, a paid purchase that fails, the guest code followed by a name, the admin code
 * with the event title, repeated wrong codes with their lockout, a closed event, and reopening
 * followed by exit. start builds the code screen and waits out its intro. enter types a code and a
 * title, taps enter and waits for the reply, and error reads the error line. The profile
 * preferences show what each path stores: userId 2 for the organizer, 1 for a guest, and the event
 * number.
 */
package com.mivedor.quinceanera.Password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Menu.Onboarding;
import com.mivedor.quinceanera.Purchase.PurchasePackages;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.Rsvp.Installation;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

/** The ways into an event from the code screen. */
@RunWith(RobolectricTestRunner.class)
public class EntryTest {
    private final SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private Password start() {
        Password password = Robolectric.buildActivity(Password.class).setup().get();
        // 6000 ms of scheduled time lets the intro finish before the code field is used.
        TestSupport.run(6000);
        return password;
    }

    private void enter(Password password, String code, String title) {
        ((EditText) password.findViewById(R.id.password)).setText(code);
        ((EditText) password.findViewById(R.id.eventTitle)).setText(title);
        password.findViewById(R.id.enterButton).performClick();
        // The 8000 ms wait covers the backend lookup and any screen change, before the caller
        // checks the error text or follows the next activity.
        TestSupport.run(8000);
    }

    private String error(Password password) {
        return ((TextView) password.findViewById(R.id.errorTitle)).getText().toString();
    }

    private static String dashed(Object code) {
        // Inserts a dash after the fourth character, as the code field's mask does: 12345678
        // becomes 1234-5678.
        return code.toString().substring(0, 4) + "-" + code.toString().substring(4);
    }

    private static void setTitle(Object eventNumber, String title) {
        // Sets the title on the event's backend document; the 100 ms run lets the write land
        // before the next entry attempt.
        FirebaseFirestore.getInstance().collection("backend").document("event" + eventNumber).update("eventTitle", title);
        TestSupport.run(100);
    }

    @Test
    public void createMakesAFreeEventThroughOnboardingToItsMenu() {
        Password password = start();
        password.findViewById(R.id.purchaseButton).performClick();
        PurchasePackages packages = TestSupport.follow(password, PurchasePackages.class);
        RecyclerView offers = packages.findViewById(R.id.listView);
        // The first offer is the free package.
        assertEquals("FREE", ((TextView) offers.getChildAt(0).findViewById(R.id.priceTitle)).getText().toString());
        offers.getChildAt(0).findViewById(R.id.purchaseButton).performClick();
        TestSupport.run(3000);

        Onboarding onboarding = TestSupport.follow(packages, Onboarding.class);
        // Continue stays disabled until next has been tapped twice, with 1000 ms given after each
        // tap.
        assertFalse(onboarding.findViewById(R.id.continueButton).isEnabled());
        onboarding.findViewById(R.id.nextButton).performClick();
        TestSupport.run(1000);
        onboarding.findViewById(R.id.nextButton).performClick();
        TestSupport.run(1000);
        assertTrue(onboarding.findViewById(R.id.continueButton).isEnabled());
        onboarding.findViewById(R.id.continueButton).performClick();

        Menu menu = TestSupport.follow(onboarding, Menu.class);
        assertEquals(2, profile.getInt("userId", 0));
        String eventNumber = profile.getString("eventNumber", "");
        // Creating the free event also stores a design document for its menu.
        assertNotNull(LocalStore.current().read("events/event" + eventNumber + "/design/menu"));
        RecyclerView sections = menu.findViewById(R.id.listView);
        // the administration row, then the free package's six sections in two columns
        assertEquals(4, sections.getAdapter().getItemCount());
    }

    @Test
    public void aPaidPackageEndsInTheBillingErrorAndMakesNoEvent() {
        Password password = start();
        password.findViewById(R.id.purchaseButton).performClick();
        PurchasePackages packages = TestSupport.follow(password, PurchasePackages.class);
        RecyclerView offers = packages.findViewById(R.id.listView);
        // Scrolls so that the second offer gets laid out; findViewHolderForAdapterPosition returns
        // null for a row that is not laid out.
        offers.scrollToPosition(1);
        TestSupport.run(500);
        Button buy = offers.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.purchaseButton);
        assertEquals("PURCHASE", buy.getText().toString());
        buy.performClick();
        TestSupport.run(3000);

        // The billing failure only shows an Error: toast: no screen starts, no event number is
        // saved and the backend collection stays empty.
        assertTrue(TestSupport.toast().startsWith("Error:"));
        assertNull(shadowOf(packages).getNextStartedActivity());
        assertEquals("", profile.getString("eventNumber", ""));
        assertTrue(LocalStore.current().list("backend").isEmpty());
    }

    @Test
    public void aGuestEntersWithTheGuestCodeAndNamesThemselves() {
        Map<String, Object> event = TestSupport.createEvent("idAbout", "idRsvp");
        Password password = start();
        // The guest code is accepted with an empty title.
        enter(password, dashed(event.get("guestPassword")), "");

        Installation installation = TestSupport.follow(password, Installation.class);
        assertEquals(1, profile.getInt("userId", 0));
        EditText name = installation.findViewById(R.id.guestEditText);
        // A one-letter name is refused with a toast, and no screen starts.
        name.setText("A");
        installation.findViewById(R.id.confirmButton).performClick();
        TestSupport.run(500);
        assertEquals("Enter your full name to confirm", TestSupport.toast());
        assertNull(shadowOf(installation).getNextStartedActivity());

        name.setText("Ana Pérez");
        installation.findViewById(R.id.confirmButton).performClick();
        TestSupport.run(1000);
        Menu menu = TestSupport.follow(installation, Menu.class);
        // The guest's document id is saved under a key made of guestId and the event number.
        String guestId = profile.getString("guestId" + event.get("eventNumber"), "");
        Map<String, Object> guest = LocalStore.current().read("events/event" + event.get("eventNumber") + "/guests/" + guestId);
        assertEquals("Ana Pérez", guest.get("name"));
        // The guest document's agent field holds its own id.
        assertEquals(guestId, guest.get("agent"));
        // a guest gets no administration row: About and RSVP share one row
        assertEquals(1, ((RecyclerView) menu.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void theOrganizerEntersWithTheAdminCodeAndTheEventTitle() {
        Map<String, Object> event = TestSupport.createEvent("idAbout", "idRsvp");
        Password password = start();
        enter(password, dashed(event.get("adminPassword")), "");
        // The admin code needs a title. An empty one gives one error, an event with no stored
        // title gives another, and a title that differs from the stored one gives a third.
        assertEquals("Specify the event title to enter", error(password));

        enter(password, dashed(event.get("adminPassword")), "Gala");
        assertEquals("This event has no title, contact the profile creator", error(password));

        setTitle(event.get("eventNumber"), "Fiesta de Ana");
        enter(password, dashed(event.get("adminPassword")), "Fiesta de Eva");
        assertEquals("Invalid password or event title", error(password));

        enter(password, dashed(event.get("adminPassword")), "Fiesta de Ana");
        Menu menu = TestSupport.follow(password, Menu.class);
        assertEquals(2, profile.getInt("userId", 0));
        assertEquals("Fiesta de Ana", profile.getString("eventTitle", ""));
        // The organizer's menu has one more row than a guest's, the administration row, for the
        // same two sections.
        assertEquals(2, ((RecyclerView) menu.findViewById(R.id.listView)).getAdapter().getItemCount());
    }

    @Test
    public void wrongCodesLockTheScreenAndAClosedEventIsPrivate() {
        Map<String, Object> event = TestSupport.createEvent("idAbout");
        Password password = start();
        // This code is refused as wrong, and each miss increments wrongPasswords.
        enter(password, "1111-1110", "");
        assertEquals("Wrong password, try again", error(password));
        enter(password, "1111-1110", "");
        enter(password, "1111-1110", "");
        assertEquals(3, profile.getInt("wrongPasswords", 0));
        enter(password, "1111-1110", "");
        assertEquals(4, profile.getInt("wrongPasswords", 0));

        ((EditText) password.findViewById(R.id.password)).setText(dashed(event.get("guestPassword")));
        // After four misses, even the correct guest code only opens a lockout dialog, with
        // wrongLevel at 1.
        password.findViewById(R.id.enterButton).performClick();
        TestSupport.run(500);
        Dialog lockout = ShadowDialog.getLatestDialog();
        assertTrue(lockout.isShowing());
        assertEquals("Try again in 10 seconds", ((TextView) lockout.findViewById(R.id.text)).getText().toString());
        assertEquals(1, profile.getInt("wrongLevel", 0));
        TestSupport.run(10000);
        assertFalse("the lockout lasts wrongLevel × 10 s", lockout.isShowing());

        // With open set to false, the correct guest code is refused as private, and the miss
        // counter goes back to 0.
        FirebaseFirestore.getInstance().collection("backend").document("event" + event.get("eventNumber")).update("open", false);
        enter(password, dashed(event.get("guestPassword")), "");
        assertEquals("This profile is private", error(password));
        assertEquals(0, profile.getInt("wrongPasswords", -1));
    }

    @Test
    public void reopeningEntersTheStoredEventAndExitReturnsToTheCodeScreen() {
        Map<String, Object> event = TestSupport.createEvent("idAbout");
        setTitle(event.get("eventNumber"), "Fiesta de Ana");
        Password password = start();
        enter(password, dashed(event.get("adminPassword")), "Fiesta de Ana");
        Menu menu = TestSupport.follow(password, Menu.class);

        // A second code screen, built while the event number and user id are stored, goes straight
        // to the menu with no code entered.
        Password reopened = start();
        Menu again = TestSupport.follow(reopened, Menu.class);

        again.findViewById(R.id.exitButton).performClick();
        TestSupport.run(500);
        androidx.appcompat.app.AlertDialog exit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming exit finishes the menu and clears eventNumber and userId, so a fresh code
        // screen starts nothing.
        exit.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run(500);
        assertTrue(again.isFinishing());
        assertEquals("", profile.getString("eventNumber", ""));
        assertEquals(0, profile.getInt("userId", -1));
        assertNull(shadowOf(start()).getNextStartedActivity());
    }
}
