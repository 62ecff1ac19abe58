/*
 * Drives the RSVP screens for an event entered with the RSVP section. The second argument of
 * signIn is 1 in the guest tests and 2 in the organizer tests, where the edit and guest list
 * buttons are used. Guest documents and a settings document are written straight into the event's
 * guests collection before a screen opens. Pushes are caught by replacing the AsyncTask executor,
 * so each test can count them without sending. The tests cover confirming and declining, the
 * companion limit, the organizer's editing of settings, the guest list tabs and the empty states.
 */
package com.mivedor.quinceanera.Rsvp;

import static com.mivedor.quinceanera.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.firestore.LocalStore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RsvpTest {
    /**
     * The guests collection path of the current event, set in host after Organizer.enter.
     */
    private String guests;
    /** Push sends the app started (not run: there is no push server here). */
    private final List<Runnable> pushes = new ArrayList<>();

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idRsvp");
        guests = documentPath("guests");
        // Every AsyncTask submitted from here on is added to pushes instead of running, so
        // pushes.size() counts the pushes started.
        ShadowPausedAsyncTask.overrideExecutor(pushes::add);
    }

    /**
     * Null arguments leave the field out, so a document can lack an agent, a login or an answer;
     * confirm is 1 when accepted and -1 when declined.
     */
    private static Map<String, Object> guest(String name, String agent, Integer login, Integer confirm) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("name", name);
        if (agent != null) doc.put("agent", agent);
        if (login != null) doc.put("login", login);
        if (confirm != null) doc.put("confirm", confirm);
        return doc;
    }

    /**
     * rsvp-guests is the number of companions a guest may add, and rsvp-notifications decides
     * whether a confirmation starts a push.
     */
    private void settings(int companions, boolean notifications) {
        Map<String, Object> settings = new HashMap<>();
        settings.put("rsvp-guests", companions);
        settings.put("rsvp-notifications", notifications);
        put(guests + "/settings", settings);
    }

    /**
     * Row 0 is the signed-in guest, and later rows are the companions added with addGuestButton.
     */
    private static EditText name(Rsvp screen, int position) {
        return row(screen.guestList, position).findViewById(R.id.guestEditText);
    }

    /**
     * The wait lets the answer be written and the list be rebuilt before anything is read.
     */
    private static void tap(Rsvp screen, int position, int button) {
        row(screen.guestList, position).findViewById(button).performClick();
        TestSupport.run(500);
    }

    @Test
    public void guestConfirmsAndAddsCompanionsUpToTheEventsLimit() {
        // The guest's agent id matches the document id written next, so the screen shows Ana's own
        // row.
        signIn(Organizer.event(), 1, "guestAna0001");
        put(guests + "/guestAna0001", guest("Ana", "guestAna0001", 1, null));
        settings(1, true);
        Rsvp screen = MenuScreen.open(MenuScreen.show(), "RSVP", Rsvp.class);
        assertEquals("Ana", name(screen, 0).getText().toString());
        // The companion limit of 1 from the settings is shown in the text.
        assertEquals("You can invite 1 guest", screen.guestsText.getText().toString());

        // An empty name is refused before anything is written, so confirm stays absent and reads
        // back as null.
        name(screen, 0).setText("");
        tap(screen, 0, R.id.confirmButton);
        assertEquals("Enter a name to confirm", TestSupport.toast());
        assertEquals(null, LocalStore.current().read(guests + "/guestAna0001").get("confirm"));

        name(screen, 0).setText("Ana");
        // A reference to the row's button is kept before the tap, because the tap rebuilds the
        // list.
        View confirm = row(screen.guestList, 0).findViewById(R.id.confirmButton);
        tap(screen, 0, R.id.confirmButton);
        // a second tap that reaches the row after the list was replaced is ignored
        confirm.performClick();
        assertEquals(1L, LocalStore.current().read(guests + "/guestAna0001").get("confirm"));
        // Notifications are on, so one confirmation queued exactly one push; the stale click added
        // none.
        assertEquals("the organizer is told", 1, pushes.size());
        assertEquals(View.GONE, row(screen.guestList, 0).findViewById(R.id.confirmButton).getVisibility());

        // A new companion row appears at position 1, and confirming it creates a separate document
        // with a generated id.
        screen.addGuestButton.performClick();
        name(screen, 1).setText("Luis");
        tap(screen, 1, R.id.confirmButton);
        Map<String, Object> luis = null;
        // The companion document is found by name because its id is not known; luis stays null if
        // none matches.
        for (QueryDocumentSnapshot doc : documents("guests")) if ("Luis".equals(doc.get("name"))) luis = doc.getData();
        assertEquals("Luis", luis.get("name"));
        assertEquals("guestAna0001", luis.get("agent"));
        assertEquals(1L, luis.get("confirm"));
        // Confirming a companion also starts a push, which makes two in all.
        assertEquals(2, pushes.size());
        assertEquals(2, screen.guestList.getAdapter().getItemCount());

        // Ana plus one companion reaches the limit of 1, so a third row is refused and the count
        // stays 2.
        screen.addGuestButton.performClick();
        assertEquals("You can not invite more guests", TestSupport.toast());
        assertEquals(2, screen.guestList.getAdapter().getItemCount());
    }

    @Test
    public void firstAnswerFromADeviceWithoutGuestBecomesItsOwnAgent() {
        // Signing in with no agent leaves the device without a guest document until it first
        // answers.
        signIn(Organizer.event(), 1, null);
        settings(0, true);
        Rsvp screen = MenuScreen.open(MenuScreen.show(), "RSVP", Rsvp.class);
        assertEquals("no companions allowed", View.GONE, screen.footer.getVisibility());

        name(screen, 0).setText("Eva");
        tap(screen, 0, R.id.declineButton);
        // The first answer saves the new document's id as the guestId setting, and that document
        // names itself as its agent.
        String id = new UiHelper().getStringSetting("guestId", RuntimeEnvironment.getApplication());
        Map<String, Object> eva = LocalStore.current().read(guests + "/" + id);
        assertEquals("Eva", eva.get("name"));
        assertEquals(id, eva.get("agent"));
        assertEquals(-1L, eva.get("confirm"));
        // Declining stores -1 and starts no push, even though notifications are on.
        assertTrue("declining tells nobody", pushes.isEmpty());
        // After a decline the row offers confirm again and hides decline, so the answer can be
        // changed.
        assertEquals(View.VISIBLE, row(screen.guestList, 0).findViewById(R.id.confirmButton).getVisibility());
        assertEquals(View.GONE, row(screen.guestList, 0).findViewById(R.id.declineButton).getVisibility());
    }

    @Test
    public void organizerSetsTheCompanionLimitAndNotificationsThenOpensTheGuestList() {
        signIn(Organizer.event(), 2, null);
        settings(8, false);
        Rsvp screen = MenuScreen.open(MenuScreen.show(), "RSVP", Rsvp.class);
        screen.editButton.performClick();
        RsvpEdit edit = follow(screen, RsvpEdit.class);
        assertEquals("8", edit.guestsNumber.getText().toString());
        assertEquals("Notifications disabled", edit.notificationsButton.getText().toString());

        // Three taps from 8 stop at 9, ten taps down stop at 0, and two more taps leave 2.
        for (int i = 0; i < 3; i++) edit.plusButton.performClick();
        assertEquals("at most 9", "9", edit.guestsNumber.getText().toString());
        for (int i = 0; i < 10; i++) edit.minusButton.performClick();
        assertEquals("at least 0", "0", edit.guestsNumber.getText().toString());
        edit.plusButton.performClick();
        edit.plusButton.performClick();
        edit.notificationsButton.performClick();
        edit.saveButton.performClick();
        TestSupport.run(500);
        Map<String, Object> saved = LocalStore.current().read(guests + "/settings");
        assertEquals(2L, saved.get("rsvp-guests"));
        assertEquals(true, saved.get("rsvp-notifications"));
        // The Rsvp screen behind the editor picks up the saved limit of 2, so its companion footer
        // is shown again.
        assertEquals("the guest screen follows", View.VISIBLE, screen.footer.getVisibility());

        edit.openListButton.performClick();
        follow(edit, Guestlist.class);
    }

    @Test
    public void guestListShowsInstallsAndAnswersWithCompanionsUnderTheirGuest() {
        signIn(Organizer.event(), 2, null);
        // Luis has Ana as his agent and no login; Carla declined; Dan has not answered.
        put(guests + "/ana", guest("Ana", "ana", 1, 1));
        put(guests + "/luis", guest("Luis", "ana", null, 1));
        put(guests + "/carla", guest("Carla", "carla", 1, -1));
        put(guests + "/dan", guest("Dan", "dan", 1, null));
        Rsvp rsvp = MenuScreen.open(MenuScreen.show(), "RSVP", Rsvp.class);
        rsvp.guestlistButton.performClick();
        Guestlist list = follow(rsvp, Guestlist.class);

        // The first tab lists only guests with a login, so Luis is left out of both the total of 3
        // and the names.
        assertEquals("TOTAL: 3", list.totalTitle.getText().toString());
        assertEquals(Arrays.asList("Ana", "Carla", "Dan"), names(list));
        list.tabs.getTabAt(1).select();
        assertEquals(Arrays.asList("Ana", "Luis"), names(list));
        // Luis is listed right under Ana, and his "+" marks him as a companion.
        assertEquals("+", ((TextView) row(list.listView, 1).findViewById(R.id.plusTextView)).getText().toString());
        list.tabs.getTabAt(2).select();
        assertEquals(Arrays.asList("Carla"), names(list));
    }

    @Test
    public void emptyGuestListOffersInvitesAndEmptyAnswersOfferTheRsvpPurchaseUntilBought() {
        signIn(Organizer.event(), 2, null);
        Rsvp rsvp = MenuScreen.open(MenuScreen.show(), "RSVP", Rsvp.class);
        rsvp.guestlistButton.performClick();
        Guestlist list = follow(rsvp, Guestlist.class);
        // With no guests, the empty state offers INVITE and the header is hidden.
        assertEquals("INVITE", list.emptyButton.getText().toString());
        assertEquals(View.GONE, list.header.getVisibility());

        // Dan has not answered, so the declined tab stays empty and offers to add the RSVP
        // section.
        put(guests + "/dan", guest("Dan", "dan", 1, null));
        list.tabs.getTabAt(2).select();
        assertEquals(View.VISIBLE, list.emptyButton.getVisibility());
        assertEquals("ADD", list.emptyButton.getText().toString());
        assertEquals("Add the RSVP section so that guests can confirm participation", list.emptyTextView.getText().toString());

        // purchasedIds is stored locally, and comeBack makes the list read it again, so the offer
        // is hidden.
        new UiHelper().saveStringSet("purchasedIds", Arrays.asList("idRsvp"), RuntimeEnvironment.getApplication());
        comeBack(list);
        assertEquals("bought: no purchase offer", View.INVISIBLE, list.emptyButton.getVisibility());
    }

    /**
     * Reads every row's name in adapter order, which relies on each row being laid out for row to
     * find it.
     */
    private static List<String> names(Guestlist list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.listView.getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(list.listView, i).findViewById(R.id.nameTextView)).getText().toString());
        }
        return names;
    }
}
