/*
 * Checks the organizer's Administration list: which activity each row starts and with which extras
 * and stored preferences, which rows open dialogs, and how locked rows behave. host enters as the
 * organizer before every test and keeps the returned event map, whose passwords and number the
 * first test uses. tap clicks a row by its title and returns the next started intent. The first
 * test reaches the screen from the app's code screen. The second test opens it directly and walks
 * one paid row and one free row.
 */
package com.mivedor.quinceanera.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.mivedor.quinceanera.Menu.Menu;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Password.Password;
import com.mivedor.quinceanera.Organizer;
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
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdministrationTest {
    /**
     * The map returned by Organizer.enter. Its "eventNumber" and "adminPassword" entries are used
     * below.
     */
    private Map<String, Object> event;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        event = Organizer.enter(0, "idAbout");
    }

    private static Intent tap(Administration administration, String title) {
        // Looking the row up by title means the list order does not matter.
        TestSupport.row((RecyclerView) administration.findViewById(R.id.listView), title).performClick();
        TestSupport.run(300);
        // Robolectric removes the intent as it returns it, so each tap sees only what its own
        // click started. The result is null when the row opens a dialog or starts nothing.
        return shadowOf(administration).getNextStartedActivity();
    }

    @Test
    public void itemsOpenWhatTheirDataSays() {
        // from the app's start: the organizer's code and the event's title, then the menu's entry
        LocalStore.current().update("backend/event" + event.get("eventNumber"), Map.of("eventTitle", "Fiesta de Ana"));
        // Clearing the profile makes the code screen behave as on a phone that has not entered an
        // event yet.
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", 0).edit().clear().apply();
        Password password = Robolectric.buildActivity(Password.class).setup().get();
        TestSupport.run(6000);
        // The code is typed with a dash after its fourth character, for example 12345678 typed as
        // 1234-5678.
        String code = event.get("adminPassword").toString();
        ((EditText) password.findViewById(R.id.password)).setText(code.substring(0, 4) + "-" + code.substring(4));
        ((EditText) password.findViewById(R.id.eventTitle)).setText("Fiesta de Ana");
        password.findViewById(R.id.enterButton).performClick();
        TestSupport.run(8000);
        Menu menu = TestSupport.follow(password, Menu.class);
        Administration administration = MenuScreen.open(menu, "ADMINISTRATION", Administration.class);
        assertEquals("Manage your event", ((TextView) administration.findViewById(R.id.headerTitle)).getText().toString());

        // Targets are compared by class name string, so the checks do not depend on those classes
        // being loaded.
        assertEquals("com.mivedor.quinceanera.Administration.Invite", tap(administration, "Invite").getComponent().getClassName());
        assertEquals("com.mivedor.quinceanera.Menu.MenuEdit", tap(administration, "Menu settings").getComponent().getClassName());
        assertEquals("com.mivedor.quinceanera.Other.Faq", tap(administration, "FAQ").getComponent().getClassName());
        // Besides starting Faq, the FAQ row stores "faq" under the "faq" key of the profile.
        assertEquals("faq", administration.getSharedPreferences("profile", 0).getString("faq", ""));
        Intent crop = tap(administration, "Launch image");
        assertEquals("com.mivedor.quinceanera.Other.FullScreenCrop", crop.getComponent().getClassName());
        // Launch image opens the full-screen crop and tells it, through the "cropImage" extra,
        // which image to crop.
        assertEquals("launch", crop.getStringExtra("cropImage"));
        Intent rewards = tap(administration, "Coins");
        assertEquals("com.mivedor.quinceanera.Rewards.Rewards", rewards.getComponent().getClassName());
        assertEquals(10, rewards.getIntExtra("checkInPrice", 0));
        // The check-in price of 10 is both passed as an extra and stored under "checkInPrice" plus
        // the event number.
        assertEquals(10, administration.getSharedPreferences("profile", 0).getInt("checkInPrice" + Organizer.event(), 0));

        // Rate the app starts no activity. It shows a dialog with a "Rate" button, which is
        // dismissed so it does not affect later taps.
        assertNull(tap(administration, "Rate the app"));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate", rate.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        rate.dismiss();

        assertNull(tap(administration, "Language"));
        // Choosing Español stores "es" in the "common" preferences and redraws the screen in
        // Spanish. The row lookup by "Diseño" comes last and finds the list rebuilt under its
        // Spanish title.
        TestSupport.choose("Español");
        assertEquals("es", administration.getSharedPreferences("common", 0).getString("language", ""));
        assertEquals("ADMINISTRACIÓN", ((TextView) administration.findViewById(R.id.navigationTitle)).getText().toString());
        TestSupport.row((RecyclerView) administration.findViewById(R.id.listView), "Diseño");
    }

    @Test
    public void aLockedItemUnlocksAtPriceZeroOrAsksForAPurchase() {
        Administration administration = Organizer.administration();
        // The Planner row starts locked, with a PURCHASE button.
        Button planner = TestSupport.row((RecyclerView) administration.findViewById(R.id.listView), "Planner").findViewById(R.id.purchaseButton);
        assertEquals("PURCHASE", planner.getText().toString());
        planner.performClick();
        TestSupport.run(2000);
        // The purchase ends in a toast starting with "Error:", and the row stays locked, as the
        // null from tap shows.
        assertTrue(TestSupport.toast().startsWith("Error:"));
        assertNull(tap(administration, "Planner"));

        // A locked free row starts nothing when tapped, in the same way as the paid one.
        assertNull(tap(administration, "Inspiration"));
        Button inspiration = TestSupport.row((RecyclerView) administration.findViewById(R.id.listView), "Inspiration").findViewById(R.id.purchaseButton);
        assertEquals("GET", inspiration.getText().toString());
        inspiration.performClick();
        TestSupport.run(300);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.run(1000);
        // The unlock is recorded by adding "idInspiration" to the event's "purchases" list on the
        // backend document.
        assertTrue(((List<?>) LocalStore.current().read("backend/event" + Organizer.event()).get("purchases")).contains("idInspiration"));
        // Once unlocked, the row's button is hidden (GONE), and tapping the row opens the web
        // screen with the url extra.
        assertEquals(View.GONE, TestSupport.row((RecyclerView) administration.findViewById(R.id.listView), "Inspiration").findViewById(R.id.purchaseButton).getVisibility());
        Intent web = tap(administration, "Inspiration");
        assertEquals("com.mivedor.quinceanera.Other.WebController", web.getComponent().getClassName());
        assertEquals("http://instagram.com/_u/quinceanera", web.getStringExtra("url"));
    }
}
