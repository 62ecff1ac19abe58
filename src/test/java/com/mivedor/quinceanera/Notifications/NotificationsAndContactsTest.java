/*
 * Tests the Notifications screen and its contacts editor. Setup enters an event with the
 * notifications section as organizer and redirects AsyncTask execution into the pushes list, so
 * push sends are counted but never run. It also stores three contact documents: a phone, a mail,
 * and a "title" entry that holds the intro text. The tests cover a guest reading notifications and
 * contacting the organizer, the organizer sending and deleting notifications, and the organizer
 * editing contacts.
 */
package com.mivedor.quinceanera.Notifications;

import static com.mivedor.quinceanera.TestSupport.documents;
import static com.mivedor.quinceanera.TestSupport.choose;
import static com.mivedor.quinceanera.TestSupport.documentPath;
import static com.mivedor.quinceanera.TestSupport.follow;
import static com.mivedor.quinceanera.TestSupport.put;
import static com.mivedor.quinceanera.TestSupport.signIn;
import static com.mivedor.quinceanera.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Organizer;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NotificationsAndContactsTest {
    /**
     * Collects the runnables handed to the AsyncTask executor. They are never run, so its size
     * counts the push sends.
     */
    private final List<Runnable> pushes = new ArrayList<>();

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idNotifications");
        // push sending runs on an AsyncTask: keep it here instead of calling the push server
        ShadowPausedAsyncTask.overrideExecutor(pushes::add);
        put(documentPath("contacts") + "/phone", Map.of("type", "phone", "text", "555123", "person", "Ana", "number", 0));
        put(documentPath("contacts") + "/mail", Map.of("type", "mail", "text", "org@example.com", "person", "", "number", 1));
        // The "title" entry with number 999 is not a contact row in the editor; it supplies the
        // intro text "Write to us".
        put(documentPath("contacts") + "/intro", Map.of("type", "title", "text", "Write to us", "number", 999));
    }

    @After
    public void reset() {
        ShadowPausedAsyncTask.reset();
    }

    /**
     * Reads a child view of the ListView, so populateItems must have run first.
     */
    private static String shown(ListView list, int index, int id) {
        return ((TextView) list.getChildAt(index).findViewById(id)).getText().toString();
    }

    @Test
    public void guestReadsNewestFirstAndContactsTheOrganizer() {
        // Dates come in two forms: a "dd.MM" string ("05.03" shows as 5 MARCH) and a Timestamp,
        // shown here as 1 JUNE.
        put(documentPath("notifications") + "/a", Map.of("notification", "Welcome", "number", 1, "date", "05.03"));
        put(documentPath("notifications") + "/b", Map.of("notification", "Dinner at nine", "number", 3,
                "date", new Timestamp(1717243200L, 0)));
        put(documentPath("notifications") + "/c", Map.of("notification", "Mass at noon", "number", 2, "date", "20.05"));
        signIn(Organizer.event(), 1, null);
        Notifications screen = MenuScreen.open(MenuScreen.show(), "NOTIFICATIONS", Notifications.class);

        // A guest does not get the header with the sending controls.
        assertEquals(View.GONE, screen.findViewById(R.id.header).getVisibility());
        ListView list = screen.findViewById(R.id.listView);
        // Makes the ListView create its children under Robolectric so they can be read.
        shadowOf(list).populateItems();
        assertEquals(3, list.getChildCount());
        // Newest first means by number, highest first: 3, 2, then 1.
        assertEquals("Dinner at nine", shown(list, 0, R.id.notificationTextView));
        assertEquals("1 JUNE", shown(list, 0, R.id.dateTextView));
        assertEquals("Mass at noon", shown(list, 1, R.id.notificationTextView));
        assertEquals("20 MAY", shown(list, 1, R.id.dateTextView));
        assertEquals("5 MARCH", shown(list, 2, R.id.dateTextView));
        // A guest cannot delete notifications, so the row's delete button is gone.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.deleteButton).getVisibility());

        assertEquals(View.VISIBLE, screen.findViewById(R.id.footer).getVisibility());
        assertEquals("Write to us", ((TextView) screen.findViewById(R.id.contactsTextView)).getText().toString());
        Button contact = screen.findViewById(R.id.contactButton);
        contact.performClick();
        // A phone entry is offered as "person - number"; the mail entry has an empty person and is
        // offered by address alone.
        choose("Ana - 555123");
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555123", dial.getDataString());

        contact.performClick();
        choose("org@example.com");
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped in a chooser and read from its EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("org@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void organizerSendsAndDeletesNotificationsButNotAnEmptyOne() {
        // The existing notification has number 4, so a new one is expected to get 5.
        put(documentPath("notifications") + "/a", Map.of("notification", "Welcome", "number", 4, "date", "05.03"));
        signIn(Organizer.event(), 2, null);
        Notifications screen = MenuScreen.open(MenuScreen.show(), "NOTIFICATIONS", Notifications.class);
        EditText text = screen.findViewById(R.id.notificationEditText);
        Button send = screen.findViewById(R.id.sendButton);

        // Sending an empty text only shows a toast: no document is stored and no push is queued.
        send.performClick();
        TestSupport.run(300);
        assertEquals("Enter a notification text to send it", toast());
        assertEquals(1, documents("notifications").size());
        assertTrue(pushes.isEmpty());

        text.setText("Bring umbrellas");
        send.performClick();
        TestSupport.run(300);
        List<QueryDocumentSnapshot> stored = documents("notifications");
        assertEquals(2, stored.size());
        assertEquals("Bring umbrellas", stored.get(1).getString("notification"));
        assertEquals(5L, (long) stored.get(1).getLong("number"));
        assertTrue(stored.get(1).get("date") instanceof Timestamp);
        assertEquals("You have sent the notification", toast());
        // A successful send clears the text field.
        assertEquals("", text.getText().toString());
        assertEquals("the push to the event's topic is sent", 1, pushes.size());

        ListView list = screen.findViewById(R.id.listView);
        shadowOf(list).populateItems();
        // The new notification is listed first, and the organizer sees its delete button.
        assertEquals("Bring umbrellas", shown(list, 0, R.id.notificationTextView));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.deleteButton).getVisibility());
        list.getChildAt(0).findViewById(R.id.deleteButton).performClick();
        choose("Delete");
        stored = documents("notifications");
        assertEquals(1, stored.size());
        assertEquals("Welcome", stored.get(0).getString("notification"));
    }

    @Test
    public void organizerEditsUpToFourContactsAndTheIntroText() {
        signIn(Organizer.event(), 2, null);
        Notifications screen = MenuScreen.open(MenuScreen.show(), "NOTIFICATIONS", Notifications.class);
        screen.findViewById(R.id.editButton).performClick();
        NotificationsEdit edit = follow(screen, NotificationsEdit.class);
        EditText intro = edit.findViewById(R.id.contactsEditText);
        assertEquals("Write to us", intro.getText().toString());
        RecyclerView rows = edit.findViewById(R.id.listView);
        // Only the phone and mail entries become rows; the intro entry does not.
        assertEquals(2, rows.getAdapter().getItemCount());

        // Adding one phone and one mail reaches four rows. A fifth add is refused with a toast, so
        // four is the limit.
        edit.findViewById(R.id.addPhoneButton).performClick();
        edit.findViewById(R.id.addEmailButton).performClick();
        TestSupport.run(300);
        assertEquals(4, rows.getAdapter().getItemCount());
        edit.findViewById(R.id.addPhoneButton).performClick();
        assertEquals("You can't add more contacts", toast());
        assertEquals(4, rows.getAdapter().getItemCount());

        // Row 0 (Ana's phone) is emptied, and row 2, the new phone, gets a number, while row 3,
        // the new mail, stays empty.
        contact(rows, 0).setText("");
        contact(rows, 2).setText("555999");
        intro.setText("");
        // Saving with contacts but no intro text turns the header red and stores nothing: the
        // original 3 documents remain.
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(300);
        TextView header = edit.findViewById(R.id.headerTitle);
        assertEquals("an intro text is needed with contacts", Color.rgb(0xfb, 0x00, 0x49), header.getCurrentTextColor());
        assertEquals(3, documents("contacts").size());

        intro.setText("Call us");
        edit.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        assertEquals("You have updated the contacts", toast());
        List<QueryDocumentSnapshot> stored = documents("contacts");
        // The empty rows are dropped, leaving the mail, the new phone and the intro. The mail
        // keeps number 1 and the phone gets 2.
        assertEquals(3, stored.size());
        assertEquals("org@example.com", stored.get(0).getString("text"));
        assertEquals(1L, (long) stored.get(0).getLong("number"));
        assertEquals("phone", stored.get(1).getString("type"));
        assertEquals("555999", stored.get(1).getString("text"));
        assertEquals(2L, (long) stored.get(1).getLong("number"));
        assertEquals("Call us", stored.get(2).getString("text"));
    }

    /**
     * Returns the contact field of a row, which must be laid out for its view holder to be found.
     */
    private static EditText contact(RecyclerView rows, int index) {
        return rows.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.contactEditText);
    }
}
