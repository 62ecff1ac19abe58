/*
 * Robolectric tests cover digital invitations end to end. createInvitationEvent starts an
 * invitation-only event, edit opens a gallery template in InvitationEditor, and texts, type and
 * the editor's buttons change its text items. Saves land in the event's digital invitations
 * collection, which is located through the event number in the profile preferences. The tests
 * check the stored documents and the editor's textItems after saving and editing again, after a
 * failed and then a paid purchase that swaps in PaidBilling, after zooming the preview, and at the
 * limits of size and movement. The profile preferences also carry the event kind and the zoom hint
 * flag between screens.
 */
package com.mivedor.quinceanera.Invitations;

import static com.mivedor.quinceanera.TestSupport.click;
import static com.mivedor.quinceanera.TestSupport.documents;
import static com.mivedor.quinceanera.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.PaidBilling;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Administration.Invite;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Digital invitations: the gallery, the editor, buying, sending and the zoomable preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InvitationsTest {
    /**
     * The app's profile preferences, also read by the screens under test; the event number, the
     * event kind and the zoomed flag are checked here.
     */
    private final SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** CREATE, then the packages screen's "Digital invitation" button: an invitation-only event. */
    private static InvitationsGallery createInvitationEvent() {
        return TestSupport.createFrom(R.id.invitationButton, InvitationsGallery.class);
    }

    private String path() {
        // Read on each call, so the path follows whichever event was stored last; with no event
        // number the number part is empty.
        return "events/event" + profile.getString("eventNumber", "") + "/digital invitations";
    }

    private static InvitationEditor edit(InvitationsGallery gallery, int position) {
        // Opens the template at a gallery position through its customize button and returns the
        // editor that this click started.
        click(row(gallery.findViewById(R.id.listView), position), R.id.customizeButton);
        return TestSupport.follow(gallery, InvitationEditor.class);
    }

    private static View texts(InvitationEditor editor, int position) {
        return row(editor.findViewById(R.id.listViewTexts), position);
    }

    /** Types into a text row, then taps the Done bar above the keyboard. */
    private static void type(InvitationEditor editor, int position, String content) {
        ((EditText) texts(editor, position).findViewById(R.id.text)).setText(content);
        // The Done bar sits on the window, not in the text row, so it is found from the decor
        // view.
        click(editor.getWindow().getDecorView(), R.id.doneButton);
    }

    private static Map<String, Object> text(Map<String, Object> invitation, int index) {
        // Stored texts are a list of maps kept in order, so index 0 is the first text.
        return ((List<Map<String, Object>>) invitation.get("texts")).get(index);
    }

    @Test
    public void theInvitationButtonOpensTheTemplatesAndTheEditorSavesToTheEvent() {
        InvitationsGallery gallery = createInvitationEvent();
        assertEquals("invitation", profile.getString("eventOrInvitation", ""));
        RecyclerView list = gallery.findViewById(R.id.listView);
        // There are three items: a Templates header at 0 and the two templates at 1 and 2.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Templates", ((TextView) row(list, 0).findViewById(R.id.headerTitle)).getText().toString());

        InvitationEditor editor = edit(gallery, 1);
        assertTrue(((TextView) editor.findViewById(R.id.purchaseTitle)).getText().toString().startsWith("The price of this invitation is 4.99$."));
        View title = texts(editor, 1);
        click(title, R.id.alignLeftButton);
        // Text row 1 drives the view tagged 300. Only the horizontal gravity bits are compared.
        assertEquals(Gravity.START, ((TextView) editor.textsLayout.findViewWithTag(300)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        click(title, R.id.alignJustifyButton);
        click(title, R.id.rightButton);
        click(title, R.id.leftButton);
        click(title, R.id.downButton);
        click(title, R.id.downButton);
        click(title, R.id.upButton);
        // Right and left cancel out, and two downs and one up leave one step down. One minus takes
        // the font from 130 to 120, the size saved below.
        click(title, R.id.minusButton);
        // Adding from row 0 inserts a new text at row 1, which is stored first. One plus takes it
        // from 100 to the saved 110.
        click(texts(editor, 0), R.id.addTextButton);
        type(editor, 1, "Sábado 5 de mayo");
        click(texts(editor, 1), R.id.plusButton);

        click(editor.getWindow().getDecorView(), R.id.saveButton);
        TestSupport.run(2000);
        assertEquals("You have saved the invitation", TestSupport.toast());
        // The save creates one document marked saved, with the template's purchase id, two images
        // and an image under invitations/saved.
        assertEquals(1, documents("digital invitations").size());
        Map<String, Object> invitation = documents("digital invitations").get(0).getData();
        assertEquals(true, invitation.get("saved"));
        assertEquals("idInvitationClassic", invitation.get("purchaseId"));
        assertEquals(2, ((List<?>) invitation.get("images")).size());
        assertTrue(invitation.get("image").toString().contains("/invitations/saved/"));
        assertEquals(4, ((List<?>) invitation.get("texts")).size());
        assertEquals("Sábado 5 de mayo", text(invitation, 0).get("text"));
        assertEquals(110L, text(invitation, 0).get("fontSize"));
        Map<String, Object> moved = text(invitation, 1);
        assertEquals("justify", moved.get("alignment"));
        assertEquals(80L, moved.get("offset"));
        assertEquals(1210L, moved.get("width"));
        assertEquals(440L, moved.get("position"));
        assertEquals(120L, moved.get("fontSize"));

        click(editor.getWindow().getDecorView(), R.id.backButton);
        // Back on the gallery, the template's button now reads EDIT because the invitation has
        // been saved.
        assertEquals("EDIT", ((TextView) row(list, 1).findViewById(R.id.customizeButton)).getText().toString());
        InvitationEditor again = edit(gallery, 1);
        type(again, 1, "Domingo 6 de mayo");
        click(again.getWindow().getDecorView(), R.id.saveButton);
        TestSupport.run(2000);
        // Editing again updates the same document rather than adding one, and its image is
        // replaced.
        assertEquals(1, documents("digital invitations").size());
        Map<String, Object> updated = documents("digital invitations").get(0).getData();
        assertEquals("Domingo 6 de mayo", text(updated, 0).get("text"));
        assertNotEquals(invitation.get("image"), updated.get("image"));
    }

    @Test
    public void anInvitationIsSentOnlyAfterAPurchaseAndBillingAnswersUnpaid() {
        // Device folder checked after the purchase; it should then hold one exported image.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/Invitations");
        InvitationsGallery gallery = createInvitationEvent();
        InvitationEditor editor = edit(gallery, 2);
        View screen = editor.getWindow().getDecorView();
        click(screen, R.id.sendButton);
        assertEquals("To send this invitation to guests you must purchase it", TestSupport.toast());
        click(screen, R.id.purchaseButton);
        TestSupport.run(1000);
        // The default billing manager reports billing as unavailable. The purchase button stays
        // enabled, and nothing is stored or added to the event's purchases.
        assertEquals("Error:Billing is not available on this device", TestSupport.toast());
        assertTrue(screen.findViewById(R.id.purchaseButton).isEnabled());
        assertTrue(LocalStore.current().list(path()).isEmpty());
        assertFalse(((List<?>) LocalStore.current().read("backend/event" + profile.getString("eventNumber", "")).get("purchases")).contains("idInvitationFloral"));

        // PaidBilling replaces the editor's billing manager so that the next purchase completes,
        // and it records each product id it is asked for.
        PaidBilling play = new PaidBilling(editor, editor.billingManager);
        editor.billingManager = play;
        click(screen, R.id.purchaseButton);
        TestSupport.run(3000);
        assertEquals(List.of("quinceanera.9.99.invitation"), play.purchased);
        assertEquals("You have saved the invitation", TestSupport.toast());
        assertEquals(1, folder.list().length);
        List<String> documents = LocalStore.current().list(path());
        // A completed purchase saves the invitation, writes one file to the folder and leaves two
        // documents. Exactly one of them is marked purchased, with an image under
        // invitations/purchased.
        assertEquals(2, documents.size());
        int purchased = 0;
        for (String document : documents) {
            Map<String, Object> invitation = LocalStore.current().read(document);
            if (Boolean.TRUE.equals(invitation.get("purchased"))) {
                purchased++;
                assertTrue(invitation.get("image").toString().contains("/invitations/purchased/"));
            }
        }
        assertEquals(1, purchased);

        assertTrue("addFeature recorded it", ((List<?>) LocalStore.current().read("backend/event" + profile.getString("eventNumber", "")).get("purchases")).contains("idInvitationFloral"));

        // the next save replaces the bought invitation's image (the template has none to delete)
        click(screen, R.id.saveButton);
        TestSupport.run(2000);
        assertEquals("You have saved the invitation", TestSupport.toast());
        // Saving again after the purchase keeps the count at two documents.
        assertEquals(2, LocalStore.current().list(path()).size());

        screen.findViewById(R.id.sendButton).performClick();
        // After the purchase, send opens the Invite screen instead of showing the earlier toast.
        TestSupport.follow(editor, Invite.class);
    }

    @Test
    public void thePreviewZoomsAndItsHintGoesAfterTheFirstZoom() throws Exception {
        InvitationsGallery gallery = createInvitationEvent();
        View template = row(gallery.findViewById(R.id.listView), 1);
        // The preview button only appears once the template has loaded, so the test waits for it.
        assertTrue(TestSupport.waitFor(() -> template.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE));
        click(template, R.id.previewButton);
        InvitationPreview preview = TestSupport.follow(gallery, InvitationPreview.class);
        assertTrue(TestSupport.waitFor(() -> ((ImageView) preview.findViewById(R.id.image)).getDrawable() != null));
        assertEquals("Zoom", ((TextView) preview.findViewById(R.id.zoomTilte)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.zoomTilte).getVisibility());

        View photo = preview.findViewById(R.id.image);
        long now = SystemClock.uptimeMillis();
        // Two taps at the same point, 150 ms apart, form a double tap, which PhotoView answers
        // with a 2x zoom.
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        photo.dispatchTouchEvent(MotionEvent.obtain(now + 150, now + 200, MotionEvent.ACTION_UP, 100, 100, 0));
        TestSupport.run(1000);
        assertEquals(2f, ((com.github.chrisbanes.photoview.PhotoView) photo).getScale(), 0.01f);
        assertEquals(View.INVISIBLE, preview.findViewById(R.id.zoomTilte).getVisibility());
        assertTrue(profile.getBoolean("zoomed", false));

        click(template, R.id.previewButton);
        InvitationPreview again = TestSupport.follow(gallery, InvitationPreview.class);
        // The zoomed flag persists in the profile, so a reopened preview starts with the hint
        // hidden.
        assertEquals(View.INVISIBLE, again.findViewById(R.id.zoomTilte).getVisibility());

        InvitationEditor editor = edit(gallery, 1);
        click(editor.getWindow().getDecorView(), R.id.previewButton);
        InvitationPreview own = TestSupport.follow(editor, InvitationPreview.class);
        // The editor's own preview also receives an image.
        assertNotNull(((ImageView) own.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void textsStayInsideTheTemplateAndTheirSizeBetween10And400() {
        InvitationEditor editor = edit(createInvitationEvent(), 1);
        View title = texts(editor, 1);
        click(title, R.id.plusButton);
        assertEquals("one step of 10", 140, editor.textItems.get(1).get("fontSize"));
        for (int i = 0; i < 30; i++) click(title, R.id.plusButton);
        // Thirty more steps would reach 440, but the size stops at 400. Forty-five steps down
        // would pass zero, but the size stops at 10.
        assertEquals(400, editor.textItems.get(1).get("fontSize"));
        for (int i = 0; i < 45; i++) click(title, R.id.minusButton);
        assertEquals(10, editor.textItems.get(1).get("fontSize"));

        for (int i = 0; i < 4; i++) click(title, R.id.leftButton);
        // From the title's starting place, four left steps leave an offset of 20.
        assertEquals(20, editor.textItems.get(1).get("offset"));
        for (int i = 0; i < 61; i++) click(title, R.id.leftButton);
        // Once the text can't move any further, left steps only show this toast, and by then the
        // width has shrunk to 50.
        assertEquals("The text can not be moved anymore, but it can be hidden", TestSupport.toast());
        assertEquals(50, editor.textItems.get(1).get("width"));
        click(title, R.id.showButton);
        // The show button makes the tagged view INVISIBLE, hiding the text without removing it.
        assertEquals(View.INVISIBLE, editor.textsLayout.findViewWithTag(300).getVisibility());
    }
}
