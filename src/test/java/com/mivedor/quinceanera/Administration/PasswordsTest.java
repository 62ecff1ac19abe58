/*
 * Exercises the Passwords screen: opening and closing the profile, regenerating the guest code,
 * and saving the event title. The effect of each change is checked by typing codes on the code
 * screen as if on another phone. enterOnAnotherPhone temporarily removes the event from the shared
 * "profile" preferences and restores it, with userId 2, afterwards, so the test can go on as the
 * organizer. The second test checks that the backend refuses a second regeneration even when the
 * local regeneration counter has been removed.
 */
package com.mivedor.quinceanera.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Organizer;
import com.mivedor.quinceanera.Password.Password;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.Rsvp.Installation;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {
    /**
     * Holds the original passwords, which are compared with what the screen shows and, after
     * regeneration, with the stored values.
     */
    private Map<String, Object> event;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        event = Organizer.enter(0, "idAbout");
    }

    private static String dashed(Object code) {
        // Puts a dash after the fourth character, as the code screen expects. A code shorter than
        // four characters throws StringIndexOutOfBoundsException.
        return code.toString().substring(0, 4) + "-" + code.toString().substring(4);
    }

    /** Someone types a code (and a title) on the code screen of another phone. */
    private static Password enterOnAnotherPhone(Passwords passwords, Object code, String title) {
        // These are the same application preferences the Passwords screen uses, so changing them
        // here changes what the new Password activity sees.
        SharedPreferences profile = passwords.getSharedPreferences("profile", 0);
        String eventNumber = profile.getString("eventNumber", "");
        // Without eventNumber the code screen starts fresh. Removing wrongPasswords keeps failed
        // attempts from earlier calls from carrying over.
        profile.edit().remove("eventNumber").remove("wrongPasswords").apply();
        Password password = Robolectric.buildActivity(Password.class).setup().get();
        TestSupport.run(6000);
        ((EditText) password.findViewById(R.id.password)).setText(dashed(code));
        ((EditText) password.findViewById(R.id.eventTitle)).setText(title);
        password.findViewById(R.id.enterButton).performClick();
        TestSupport.run(8000);
        // Puts the organizer back in the event for the steps that follow the call.
        profile.edit().putString("eventNumber", eventNumber).putInt("userId", 2).apply();
        return password;
    }

    private static String error(Password password) {
        return ((TextView) password.findViewById(R.id.errorTitle)).getText().toString();
    }

    @Test
    public void closeReopenRegenerateAndSaveTheTitle() {
        Passwords passwords = Organizer.open("Passwords", Passwords.class);
        assertEquals(dashed(event.get("guestPassword")), ((TextView) passwords.findViewById(R.id.guestPassword)).getText().toString());
        assertEquals(dashed(event.get("adminPassword")), ((TextView) passwords.findViewById(R.id.adminPassword)).getText().toString());
        Button openButton = passwords.findViewById(R.id.openButton);
        assertEquals("Open profile", openButton.getText().toString());

        // Each toggle needs "Change" confirmed. After the first toggle the label reads "Close
        // profile", and a guest code with an empty title is refused as private.
        openButton.performClick();
        TestSupport.choose("Change");
        assertEquals("Close profile", openButton.getText().toString());
        assertEquals("This profile is private", error(enterOnAnotherPhone(passwords, event.get("guestPassword"), "")));
        openButton.performClick();
        TestSupport.choose("Change");
        // A second confirmed toggle restores the "Open profile" label.
        assertEquals("Open profile", openButton.getText().toString());

        passwords.findViewById(R.id.changePasswordButton).performClick();
        TestSupport.run(1000);
        // The regenerated guest code is read from the backend document and must differ from the
        // original.
        String guest = LocalStore.current().read("backend/event" + Organizer.event()).get("guestPassword").toString();
        assertNotEquals(event.get("guestPassword"), guest);
        assertEquals(dashed(guest), ((TextView) passwords.findViewById(R.id.guestPassword)).getText().toString());
        assertEquals("Wrong password, try again", error(enterOnAnotherPhone(passwords, event.get("guestPassword"), "")));
        // The old guest code is now rejected as wrong, while the new one leads on to the
        // Installation screen.
        TestSupport.follow(enterOnAnotherPhone(passwords, guest, ""), Installation.class);

        EditText title = passwords.findViewById(R.id.eventTitle);
        title.setText("Ana");
        passwords.findViewById(R.id.saveTitleButton).performClick();
        TestSupport.run(1000);
        // Saving "Ana" leaves the stored title empty, while "AnaMayo20" is stored and confirmed
        // with a toast.
        assertEquals("", LocalStore.current().read("backend/event" + Organizer.event()).get("eventTitle"));
        title.setText("AnaMayo20");
        passwords.findViewById(R.id.saveTitleButton).performClick();
        TestSupport.run(1000);
        assertEquals("AnaMayo20", LocalStore.current().read("backend/event" + Organizer.event()).get("eventTitle"));
        assertEquals("You have saved the event title", TestSupport.toast());
        // The admin code together with the saved title takes the other phone to the Menu.
        TestSupport.follow(enterOnAnotherPhone(passwords, event.get("adminPassword"), "AnaMayo20"), Menu.class);
    }

    @Test
    public void onlyTheFirstRegenerationIsFreeEvenFromAnotherDevice() {
        Passwords passwords = Organizer.open("Passwords", Passwords.class);
        // The first regeneration succeeds and its code is kept in first for the comparison below.
        passwords.findViewById(R.id.changePasswordButton).performClick();
        TestSupport.run(1000);
        String first = LocalStore.current().read("backend/event" + Organizer.event()).get("guestPassword").toString();
        // another device: its own counter says no regeneration yet, the server knows better
        passwords.getSharedPreferences("profile", 0).edit().remove("numberOfRegenerations" + Organizer.event()).apply();
        passwords.findViewById(R.id.changePasswordButton).performClick();
        TestSupport.run(3000);
        assertTrue(TestSupport.toast().startsWith("Error:"));
        // The refused regeneration leaves the stored guest code unchanged and the button enabled.
        assertEquals(first, LocalStore.current().read("backend/event" + Organizer.event()).get("guestPassword"));
        assertTrue(passwords.findViewById(R.id.changePasswordButton).isEnabled());
    }
}
