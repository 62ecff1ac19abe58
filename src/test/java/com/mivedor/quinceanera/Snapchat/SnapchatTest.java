/*
 * Robolectric tests of the Snapchat filter screens: the gallery's sections, the editor's colour
 * and text controls, saving into the same document, buying, exporting, the camera preview and the
 * web links. Every test creates a filter-only event through TestSupport.createFrom and reaches the
 * editor from a gallery row. It checks the stored documents through LocalStore and Firestore, the
 * image files, the toasts, the dialogs and the activities that were started. Native graphics mode
 * makes the bitmaps really draw, which the colour pick and the image files depend on.
 */
package com.mivedor.quinceanera.Snapchat;

import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.click;
import static com.mivedor.quinceanera.TestSupport.documents;
import static com.mivedor.quinceanera.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.PaidBilling;
import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Other.WebController;
import com.mivedor.quinceanera.Password.Password;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;
import java.util.Map;

/** Snapchat filters: the gallery, the editor, buying and the camera preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SnapchatTest {
    /**
     * The profile preferences that the create flow fills. The tests read eventOrInvitation and
     * eventNumber from them.
     */
    private final SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);

    @Before
    public void host() {
        // Robolectric does not start manifest providers, so Picasso's provider is set up here
        // before the gallery loads previews.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /** CREATE, then the packages screen's "Snapchat filter" button: a filter-only event. */
    private static SnapchatGallery createFilterEvent() {
        // Starts Password, waits for it, taps its purchase button, follows to PurchasePackages,
        // taps the filter button and follows to the gallery. The whole path runs through real
        // screens.
        return TestSupport.createFrom(R.id.filterButton, SnapchatGallery.class);
    }

    /**
     * The event's snapchat collection. The event number comes from the profile, so this must be
     * called after createFilterEvent.
     */
    private static String path() {
        return "events/event" + RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "") + "/snapchat";
    }

    /** Opens the editor from the gallery row's CUSTOMIZE or EDIT button. */
    private static SnapchatEditor edit(SnapchatGallery gallery, int position) {
        // Position 1 is the first filter row, because position 0 is a section header. The same
        // button reads CUSTOMIZE, EDIT or EXPORT depending on the section.
        click(row(gallery.findViewById(R.id.listView), position), R.id.customizeButton);
        return TestSupport.follow(gallery, SnapchatEditor.class);
    }

    /**
     * Replaces the whole text of one text row and presses Done, unlike TestSupport.type, which
     * appends one key at a time. The 500 ms lets the editor apply or refuse the text.
     */
    private static void type(SnapchatEditor editor, int position, String content) {
        EditText input = row(editor.findViewById(R.id.listViewTexts), position).findViewById(R.id.text);
        input.setText(content);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestSupport.run(500);
    }

    /**
     * The path part of a download URL. In this host it names a local file, which the tests check
     * with isFile.
     */
    private static String storageFile(String url) {
        return android.net.Uri.parse(url).getPath();
    }

    @Test
    public void theFilterButtonOfTheCreateScreenOpensTheGalleryInSectionsAsDoesReopening() {
        SnapchatGallery gallery = createFilterEvent();
        assertEquals("filter", profile.getString("eventOrInvitation", ""));
        RecyclerView list = gallery.findViewById(R.id.listView);
        // A new event has 3 rows: the Templates header and two templates.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Templates", text(row(list, 0), R.id.headerTitle));
        assertEquals("CUSTOMIZE", text(row(list, 1), R.id.customizeButton));

        // A saved copy of template filter2 (date 1) and a purchased entry with the same image
        // (date 2). These are written straight to the event's collection to fill the other two
        // sections.
        Map<String, Object> saved = new java.util.HashMap<>(LocalStore.current().read("purchase/settings/snapchat/filter2"));
        saved.put("saved", true);
        saved.put("date", 1);
        Map<String, Object> purchased = new java.util.HashMap<>();
        purchased.put("purchased", true);
        purchased.put("image", saved.get("image"));
        purchased.put("date", 2);
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection(path()).add(saved);
        com.google.firebase.firestore.FirebaseFirestore.getInstance().collection(path()).add(purchased);
        // Gives the gallery's listener time to receive both new documents.
        TestSupport.run(1000);
        // 3 headers plus 1 purchased, 1 saved and 2 templates make 7 rows, in the order Purchased,
        // Saved, Templates.
        assertEquals(7, list.getAdapter().getItemCount());
        assertEquals("Purchased", text(row(list, 0), R.id.headerTitle));
        // Purchased rows offer EXPORT, and saved rows offer EDIT.
        assertEquals("EXPORT", text(row(list, 1), R.id.customizeButton));
        assertEquals("Saved", text(row(list, 2), R.id.headerTitle));
        assertEquals("EDIT", text(row(list, 3), R.id.customizeButton));
        assertEquals("Templates", text(row(list, 4), R.id.headerTitle));

        // Starting the app again with this profile leads to the gallery, and follow fails if any
        // other screen starts.
        Password reopened = Robolectric.buildActivity(Password.class).setup().get();
        TestSupport.run(3000);
        TestSupport.follow(reopened, SnapchatGallery.class);
    }

    @Test
    public void aTemplateIsEditedSavedAndSavedAgainIntoTheSameDocument() {
        SnapchatGallery gallery = createFilterEvent();
        SnapchatEditor editor = edit(gallery, 1);
        // Only the first 33 characters are checked, because the guidelines title goes on after the
        // price.
        assertEquals("The price of this filter is 4.99$", text(editor.getWindow().getDecorView(), R.id.guidelinesTitle).substring(0, 33));

        // recolour the top band: touch the picker, then "Set color"
        click(row(editor.findViewById(R.id.listViewColors), 0), R.id.colorButton);
        View picker = editor.findViewById(R.id.colorsColorPickerView);
        // A touch at 60% of the picker's width on its top edge. The saved colour shows this as
        // blue, with blue above 0.9 and red below 0.1.
        picker.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, picker.getWidth() * 0.6f, 0, 0));
        editor.findViewById(R.id.colorsSetColorButton).performClick();
        TestSupport.run(1000);

        // add a text, write it, give it a font, a size, a place; flip and hide the template's title
        RecyclerView texts = editor.findViewById(R.id.listViewTexts);
        // The add button sits on row 0, which is not itself a text: the list grows to 4 rows while
        // 3 texts are saved, so row 1 here is saved as texts[0].
        click(row(texts, 0), R.id.addTextButton);
        assertEquals(4, texts.getAdapter().getItemCount());
        type(editor, 1, "Ana");
        click(row(texts, 1), R.id.fontButton);
        RecyclerView fonts = editor.findViewById(R.id.listViewFonts);
        assertEquals(View.VISIBLE, fonts.getVisibility());
        // The fourth font is saved as "arabella", and picking it hides the font list.
        row(fonts, 3).performClick();
        TestSupport.run(500);
        assertEquals(View.GONE, fonts.getVisibility());
        // Two steps up. The saved document records the new text's fontSize as 120.
        click(row(texts, 1), R.id.plusButton);
        click(row(texts, 1), R.id.plusButton);
        // Moves the new text, which is saved with position 1880.
        click(row(texts, 1), R.id.upButton);
        // The section button on the second template text changes its position, so the saved value
        // is no longer 340.
        click(row(texts, 2), R.id.sectionButton);
        // Hides the last text. Its view goes invisible, and it is saved with "invisible" true.
        click(row(texts, 3), R.id.showButton);
        assertEquals(View.INVISIBLE, editor.textsView.findViewWithTag(301).getVisibility());

        click(editor.getWindow().getDecorView(), R.id.saveButton);
        TestSupport.run(2000);
        assertEquals("You have saved the filter", TestSupport.toast());
        // The first save of a template creates exactly one document, marked saved, with the
        // template's purchaseId and price.
        assertEquals(1, documents("snapchat").size());
        Map<String, Object> filter = documents("snapchat").get(0).getData();
        assertEquals(true, filter.get("saved"));
        assertEquals("idFilter1", filter.get("purchaseId"));
        assertEquals(4.99, filter.get("price"));
        Map<String, Object> top = ((List<Map<String, Object>>) filter.get("top")).get(0);
        Map<String, Object> color = (Map<String, Object>) top.get("color");
        assertTrue("a blue was picked", (double) color.get("blue") > 0.9 && (double) color.get("red") < 0.1);
        assertEquals(true, top.get("recolored"));
        List<Map<String, Object>> written = (List<Map<String, Object>>) filter.get("texts");
        assertEquals(3, written.size());
        assertEquals("Ana", written.get(0).get("text"));
        assertEquals("arabella", written.get(0).get("font"));
        assertEquals(120L, written.get(0).get("fontSize"));
        assertEquals(1880L, written.get(0).get("position"));
        assertNotEquals(340L, written.get(1).get("position"));
        assertEquals(true, written.get(2).get("invisible"));
        String firstImage = filter.get("image").toString();
        // The saved filter's rendered image is stored as its own file.
        assertTrue(new File(storageFile(firstImage)).isFile());

        // back in the gallery, the filter is listed under Saved; editing it updates that document
        click(editor.getWindow().getDecorView(), R.id.backButton);
        RecyclerView list = gallery.findViewById(R.id.listView);
        // Back in the gallery, the Saved section now comes first.
        assertEquals("Saved", text(row(list, 0), R.id.headerTitle));
        assertEquals("EDIT", text(row(list, 1), R.id.customizeButton));
        // Editing the saved row writes into the same document. Its image is replaced by a new
        // file, and the old file is deleted.
        SnapchatEditor again = edit(gallery, 1);
        type(again, 1, "Ana Pérez");
        click(again.getWindow().getDecorView(), R.id.saveButton);
        TestSupport.run(2000);
        assertEquals(1, documents("snapchat").size());
        Map<String, Object> updated = documents("snapchat").get(0).getData();
        assertEquals("Ana Pérez", ((List<Map<String, Object>>) updated.get("texts")).get(0).get("text"));
        assertNotEquals(firstImage, updated.get("image"));
        assertFalse("the replaced image is deleted", new File(storageFile(firstImage)).exists());
    }

    /**
     * Taps a button of the newest AlertDialog, then runs 3 s for the work that the button starts.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.run(3000);
    }

    @Test
    public void buyingAFilterEndsInTheBillingErrorAndMarksNothingPurchased() {
        SnapchatEditor editor = edit(createFilterEvent(), 1);
        click(editor.getWindow().getDecorView(), R.id.purchaseButton);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error:Billing is not available on this device", TestSupport.toast());
        assertTrue(editor.findViewById(R.id.purchaseButton).isEnabled());
        assertEquals(View.GONE, editor.findViewById(R.id.purchasePB).getVisibility());
        assertTrue(LocalStore.current().list(path()).isEmpty());
        assertFalse(((List<?>) LocalStore.current().read("backend/event" + profile.getString("eventNumber", "")).get("purchases")).contains("idFilter1"));
    }

    @Test
    public void aPaidFilterIsUploadedMarkedPurchasedAndExported() throws Exception {
        // The public DCIM folder that exported filters are written to. The file count shows how
        // many exports happened.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/Snapchat");
        SnapchatGallery gallery = createFilterEvent();
        SnapchatEditor editor = edit(gallery, 1);
        // Wraps the editor's billing client and puts the wrapper in its place before buying. The
        // wrapper records the product ids that were bought.
        PaidBilling play = new PaidBilling(editor, editor.billingClient);
        editor.billingClient = play;
        click(editor.getWindow().getDecorView(), R.id.purchaseButton);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("quinceanera.4.99.filter"), play.purchased);
        assertEquals("You have saved the filter", TestSupport.toast());
        // A successful purchase saves the filter and exports one file.
        assertEquals(1, folder.list().length);

        List<String> documents = LocalStore.current().list(path());
        // After the purchase the collection holds 2 documents. The one with a "purchased" field
        // has its image under /snapchat/purchased/.
        assertEquals(2, documents.size());
        Map<String, Object> purchased = null;
        for (String document : documents) {
            if (LocalStore.current().read(document).get("purchased") != null) purchased = LocalStore.current().read(document);
        }
        assertEquals(true, purchased.get("purchased"));
        assertTrue(purchased.get("image").toString().contains("/snapchat/purchased/"));
        assertTrue("addFeature recorded it", ((List<?>) LocalStore.current().read("backend/event" + profile.getString("eventNumber", "")).get("purchases")).contains("idFilter1"));

        // the next save replaces the bought filter's image, never the template's shared picture
        click(editor.getWindow().getDecorView(), R.id.saveButton);
        TestSupport.run(2000);
        assertEquals("You have saved the filter", TestSupport.toast());
        assertEquals(2, LocalStore.current().list(path()).size());
        assertTrue(new File(LocalStore.storageRoot(), "purchase/snapchat/filter1.png").isFile());

        click(editor.getWindow().getDecorView(), R.id.backButton);
        RecyclerView list = gallery.findViewById(R.id.listView);
        assertEquals("Purchased", text(row(list, 0), R.id.headerTitle));
        assertEquals("EXPORT", text(row(list, 1), R.id.customizeButton));
        assertEquals("Saved", text(row(list, 2), R.id.headerTitle));
        // EXPORT on the purchased row writes a second file and starts no activity.
        click(row(list, 1), R.id.customizeButton);
        assertTrue(TestSupport.waitFor(() -> folder.list().length == 2));
        assertNull("EXPORT opens no editor", shadowOf(gallery).getNextStartedActivity());
    }

    @Test
    public void thePreviewShowsTheFilterOverTheCameraAndTheLinksOpenTheWebPages() throws Exception {
        SnapchatGallery gallery = createFilterEvent();
        View template = row(gallery.findViewById(R.id.listView), 1);
        // The preview button only shows once the row's image has loaded, so the test waits for it.
        assertTrue(TestSupport.waitFor(() -> template.findViewById(R.id.previewButton).getVisibility() == View.VISIBLE));
        click(template, R.id.previewButton);
        // Without the camera permission, the tap requests it with code 102.
        assertEquals("without the camera the preview asks for it", 102, shadowOf(gallery).getLastRequestedPermission().requestCode);
        // Drops whatever start the first tap recorded, so that the follow below reads the
        // preview's start.
        shadowOf(gallery).getNextStartedActivity();

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        click(template, R.id.previewButton);
        FilterPreview preview = TestSupport.follow(gallery, FilterPreview.class);
        // With the permission granted, FilterPreview opens and loads the filter over the camera
        // view.
        assertTrue(TestSupport.waitFor(() -> ((ImageView) preview.findViewById(R.id.filterImageView)).getDrawable() != null));
        assertEquals("PREVIEW", text(preview.getWindow().getDecorView(), R.id.previewLeftTitle));
        assertEquals(View.VISIBLE, preview.findViewById(R.id.previewLeftTitle).getVisibility());

        gallery.findViewById(R.id.footerButton).performClick();
        assertEquals("https://businesshelp.snapchat.com/en-US/a/ad-products-filters", TestSupport.follow(gallery, WebController.class).getIntent().getStringExtra("url"));
        SnapchatEditor editor = edit(gallery, 1);
        click(editor.getWindow().getDecorView(), R.id.previewButton);
        FilterPreview own = TestSupport.follow(editor, FilterPreview.class);
        // The editor's preview passes the rendered filter as PNG bytes in the intent, not as a
        // stored URL.
        assertTrue(own.getIntent().getByteArrayExtra("filterImageArray").length > 0);
        click(editor.getWindow().getDecorView(), R.id.submitButton);
        // SUBMIT asks for confirmation first. Only the positive answer opens the upload page.
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://create.snapchat.com/org/guest/purchase/filter/upload-asset", TestSupport.follow(editor, WebController.class).getIntent().getStringExtra("url"));
        click(editor.getWindow().getDecorView(), R.id.guidelinesButton);
        assertEquals("https://support.snapchat.com/en-US/a/geofilter-guidelines", TestSupport.follow(editor, WebController.class).getIntent().getStringExtra("url"));
    }

    @Test
    public void textsRefuseContactsAndKeepTheirSizeBetween20And300() {
        SnapchatEditor editor = edit(createFilterEvent(), 1);
        // Each refused text (mail address, phone number, hashtag, @ handle) shows the same toast.
        // The row keeps "My Quinceañera", which shows that none of them was applied.
        for (String refused : new String[]{"ana@mail.com", "+1 555 123 4567", "#fiesta", "con @ana"}) {
            type(editor, 1, refused);
            assertEquals(refused, "Links, hashtags and phone numbers are prohibited, read the Filter Submission Guidelines", TestSupport.toast());
        }
        assertEquals("My Quinceañera", ((TextView) editor.textsView.findViewWithTag(300)).getText().toString());
        // An empty text is stored as "[empty]".
        type(editor, 2, "");
        assertEquals("[empty]", editor.textLayers.get(2).get("text"));

        RecyclerView texts = editor.findViewById(R.id.listViewTexts);
        click(row(texts, 1), R.id.plusButton);
        // One tap adds 10, which takes the size to 160.
        assertEquals("one step of 10", 160, editor.textLayers.get(1).get("fontSize"));
        // Twenty more taps would pass 300 (160 + 200), but the size stops at 300. Thirty taps down
        // would go below zero, but the size stops at 20.
        for (int i = 0; i < 20; i++) click(row(texts, 1), R.id.plusButton);
        assertEquals(300, editor.textLayers.get(1).get("fontSize"));
        for (int i = 0; i < 30; i++) click(row(texts, 1), R.id.minusButton);
        assertEquals(20, editor.textLayers.get(1).get("fontSize"));
    }
}
