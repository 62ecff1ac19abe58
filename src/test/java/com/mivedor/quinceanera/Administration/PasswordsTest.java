package com.mivedor.quinceanera.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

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

@RunWith(RobolectricTestRunner.class)
public class PasswordsTest {
    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0);
    }

    private Passwords open() {
        return Organizer.open("Passwords", Passwords.class);
    }

    /** Taps the option of the action sheet that shows the given text. */
    static void choose(String option) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (option.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
                TestSupport.run(1000);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    @Test
    public void closeReopenRegenerateAndSaveTheTitle() {
        Passwords passwords = open();
        assertEquals("2024-0512", ((TextView) passwords.findViewById(R.id.guestPassword)).getText().toString());
        assertEquals("2024-0511", ((TextView) passwords.findViewById(R.id.adminPassword)).getText().toString());
        Button openButton = passwords.findViewById(R.id.openButton);
        assertEquals("Open profile", openButton.getText().toString());

        openButton.performClick();
        choose("Change");
        assertEquals("Close profile", openButton.getText().toString());
        assertEquals(false, Organizer.record().get("open"));
        openButton.performClick();
        choose("Change");
        assertEquals("Open profile", openButton.getText().toString());

        passwords.findViewById(R.id.changePasswordButton).performClick();
        TestSupport.run(1000);
        String guest = Organizer.record().get("guestPassword").toString();
        assertNotEquals("20240512", guest);
        assertEquals(guest.substring(0, 4) + "-" + guest.substring(4), ((TextView) passwords.findViewById(R.id.guestPassword)).getText().toString());

        EditText title = passwords.findViewById(R.id.eventTitle);
        title.setText("Ana");
        passwords.findViewById(R.id.saveTitleButton).performClick();
        TestSupport.run(1000);
        assertEquals("", Organizer.record().get("eventTitle"));
        title.setText("AnaMayo20");
        passwords.findViewById(R.id.saveTitleButton).performClick();
        TestSupport.run(1000);
        assertEquals("AnaMayo20", Organizer.record().get("eventTitle"));
        assertEquals("You have saved the event title", Organizer.toast());
    }

    @Test
    public void onlyTheFirstRegenerationIsFreeEvenFromAnotherDevice() {
        Passwords passwords = open();
        passwords.findViewById(R.id.changePasswordButton).performClick();
        TestSupport.run(1000);
        String first = Organizer.record().get("guestPassword").toString();
        // another device: its own counter says no regeneration yet, the server knows better
        passwords.getSharedPreferences("profile", 0).edit().remove("numberOfRegenerations" + Organizer.EVENT).apply();
        passwords.findViewById(R.id.changePasswordButton).performClick();
        TestSupport.run(3000);
        assertTrue(Organizer.toast().startsWith("Error:"));
        assertEquals(first, Organizer.record().get("guestPassword"));
        assertTrue(passwords.findViewById(R.id.changePasswordButton).isEnabled());
    }
}
