/*
 * Writes, saves, sends, previews and re-saves an invitation on the Invite screen. host enters as
 * the organizer and seeds one purchased digital invitation whose image URI is kept in the image
 * field, so the test can check that this image is attached to the saved invitation. Saves go to
 * events/event<number>/invitations, which should hold one document after the first save and still
 * one after the second.
 */
package com.mivedor.quinceanera.Administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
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

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InviteTest {
    /**
     * A file URI under LocalStore's storage root, stored in the seeded invitation and later
     * expected on the saved one.
     */
    private String image;
    private Map<String, Object> event;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        event = Organizer.enter(0, "idAbout");
        // a digital invitation the organizer made and bought in the invitation editor
        image = Uri.fromFile(new File(LocalStore.storageRoot(), "purchases/invitations/classic.png")).toString();
        Map<String, Object> made = new HashMap<>();
        made.put("image", image);
        made.put("purchased", true);
        made.put("date", 1L);
        // Seeded as document made1 of the event's "digital invitations" collection, marked as
        // purchased.
        LocalStore.current().set("events/event" + Organizer.event() + "/digital invitations/made1", made, false);
    }

    @Test
    public void writeAttachSaveSendAndPreview() {
        Invite invite = Organizer.open("Invite", Invite.class);
        // The Invite screen stores the event's guest password in its settings on opening.
        assertEquals(event.get("guestPassword"), new UiHelper().getStringSetting("guestPassword", invite));
        EditText text = invite.findViewById(R.id.userText);

        invite.findViewById(R.id.saveButton).performClick();
        TestSupport.run(500);
        // Saving with an empty text is refused with a toast.
        assertEquals("You cannot save a blank invitation text", TestSupport.toast());

        text.setText("Te esperamos el 20 de mayo");
        RecyclerView images = invite.findViewById(R.id.listViewInvitations);
        // Two image choices are offered. Choosing position 1 attaches the seeded invitation, as
        // the image check on the saved document shows.
        assertEquals(2, images.getAdapter().getItemCount());
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chooseButton).performClick();
        invite.findViewById(R.id.saveButton).performClick();
        TestSupport.run(3000);

        // list returns document paths, which read then takes directly.
        List<String> saved = LocalStore.current().list("events/event" + Organizer.event() + "/invitations");
        assertEquals(1, saved.size());
        Map<String, Object> invitation = LocalStore.current().read(saved.get(0));
        assertEquals("Te esperamos el 20 de mayo", invitation.get("text"));
        assertEquals(image, invitation.get("image"));
        // Besides the chosen image, the saved invitation gets a linkImage under /invitations/ and
        // an https link.
        assertTrue(invitation.get("linkImage").toString().contains("/invitations/"));
        String link = invitation.get("link").toString();
        assertTrue(link.startsWith("https://"));
        assertEquals(View.VISIBLE, invite.findViewById(R.id.addLayout).getVisibility());

        invite.findViewById(R.id.sendButton).performClick();
        TestSupport.choose("Email");
        Intent chooser = shadowOf(invite).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the mail intent in EXTRA_INTENT. The body is the invitation text, a
        // newline and the link, and sending also sets "sent" on the stored document.
        assertEquals("Te esperamos el 20 de mayo\n" + link, mail.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(true, LocalStore.current().read(saved.get(0)).get("sent"));

        invite.findViewById(R.id.previewButton).performClick();
        Intent preview = shadowOf(invite).getNextStartedActivity();
        // The preview inserts "e/" before the link's last path segment. A link ending in /abc
        // previews as the same prefix followed by e/abc.
        String code = link.substring(link.lastIndexOf('/') + 1);
        assertEquals(link.substring(0, link.length() - code.length()) + "e/" + code, preview.getDataString());

        text.setText("Te esperamos el 21 de mayo");
        invite.findViewById(R.id.saveButton).performClick();
        TestSupport.run(3000);
        // Saving changed text updates the one existing document, with an "updated" toast, and
        // creates no second invitation.
        assertEquals(1, LocalStore.current().list("events/event" + Organizer.event() + "/invitations").size());
        assertEquals("Te esperamos el 21 de mayo", LocalStore.current().read(saved.get(0)).get("text"));
        assertEquals("You have updated the invitation", TestSupport.toast());
    }
}
