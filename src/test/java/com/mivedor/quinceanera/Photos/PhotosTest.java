/*
 * Robolectric tests for the photo albums screen, run against the demo event. Each test opens the
 * Photos screen through the menu, either as a guest or as the organizer. It then drives buttons,
 * tabs, scrolling and child screens (PhotosAdd, PhotosEdit, PhotosGallery). The checks compare the
 * grid and views with the documents that LocalStore holds under events/eventDemoEn/photos.
 * TestSupport.run lets pending asynchronous work finish before each check, so every assertion
 * follows a run or a wait for the action it observes.
 */
package com.mivedor.quinceanera.Photos;

import static com.mivedor.quinceanera.TestSupport.text;
import static com.mivedor.quinceanera.TestSupport.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.DemoEvent;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.R;
import com.mivedor.quinceanera.TestSupport;
import com.mivedor.quinceanera.UiHelper;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The assertions rely on album1 ("Ceremonia", closed, three photos) and album2 (open, two photos)
 * being present before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Before
    public void host() throws Exception {
        // Every test starts from this freshly hosted demo event, so likes, counts and albums
        // written by one test do not carry over into the next.
        DemoEvent.host();
    }

    /**
     * Covers a guest (role 1, guestAna) browsing both albums and toggling a like on the newest
     * photo of album1.
     */
    @Test
    public void albumTabsShowTheirPhotosNewestFirstAndALikeCountsOncePerDevice() throws Exception {
        Photos photos = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "PHOTOS", Photos.class);
        // Two albums mean two tabs, and the tab bar is shown rather than hidden.
        assertEquals(2, photos.tabs.getTabCount());
        assertEquals(View.VISIBLE, photos.tabs.getVisibility());
        RecyclerView grid = photos.findViewById(R.id.listView);
        // Row 0 is the newest photo of album1 and row 2 the oldest, so the grid is sorted by date
        // in descending order.
        assertEquals(3, grid.getAdapter().getItemCount());
        assertEquals("Los padrinos", text(row(grid, 0), R.id.description));
        assertEquals("Llegada a la iglesia", text(row(grid, 2), R.id.description));
        assertEquals("a closed album offers guests no upload", View.GONE, photos.addPhotoLayout.getVisibility());

        // The like button of row 0 belongs to photoCeremony3, which the store already holds with 2
        // likes.
        View like = row(grid, 0).findViewById(R.id.likeButton);
        like.performClick();
        // Half a second lets the Firestore update and the refreshed row arrive before they are
        // read.
        TestSupport.run(500);
        // One tap adds exactly one like: 2 becomes 3.
        assertEquals(3L, LocalStore.current().read("events/eventDemoEn/photos/album1/photos/photoCeremony3").get("likes"));
        assertEquals("3", text(row(grid, 0), R.id.likeTitle));
        // The liked photo's id is kept in the device's "photoLikesList" setting, which is what
        // lets a second tap be recognised as an unlike.
        assertTrue(new UiHelper().getStringList("photoLikesList", RuntimeEnvironment.getApplication()).contains("photoCeremony3"));
        like.performClick();
        TestSupport.run(500);
        // Because the id is already in the list, this tap subtracts: 3 goes back to 2.
        assertEquals("a second tap takes the like back", 2L, LocalStore.current().read("events/eventDemoEn/photos/album1/photos/photoCeremony3").get("likes"));

        // Selecting the second tab reloads the grid with album2's photos and updates the upload
        // button for that album.
        photos.tabs.getTabAt(1).select();
        TestSupport.run(1000);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("El vals", text(row(grid, 1), R.id.description));
        // The add-photo layout follows the selected album's open flag: it was GONE for album1 and
        // is VISIBLE for album2.
        assertEquals("an open album lets guests upload", View.VISIBLE, photos.addPhotoLayout.getVisibility());
        assertEquals("+PHOTO", photos.addPhotoButton.getText().toString());
    }

    /**
     * Checks paging on album2: a first page of 15, the next page when the scroll view reaches the
     * bottom, and a restart from the newest on pull to refresh.
     */
    @Test
    public void theGridLoadsFifteenPhotosAPageMoreOnScrollAndTheNewestOnPullToRefresh() throws Exception {
        // Adding 15 photos gives album2 17 in all, which is more than one page.
        for (int i = 1; i <= 15; i++) {
            Map<String, Object> photo = new HashMap<>();
            photo.put("image", "");
            photo.put("description", "Baile " + i);
            photo.put("likes", 0);
            // Dates step back one minute per photo, from 1714500000 − 60 down to 1714500000 − 900
            // seconds. "Baile 15" is therefore the oldest, and all of them sort after album2's own
            // two photos.
            photo.put("date", new Timestamp(1714500000L - i * 60L, 0));
            FirebaseFirestore.getInstance().collection("events/eventDemoEn/photos/album2/photos").add(photo);
        }
        Photos photos = MenuScreen.open(DemoEvent.enter(2, ""), "PHOTOS", Photos.class);
        photos.tabs.getTabAt(1).select();
        TestSupport.run(1000);
        RecyclerView grid = photos.findViewById(R.id.listView);
        // Only the first 15 of the 17 photos load, and "El vals" remains second.
        assertEquals(15, grid.getAdapter().getItemCount());
        assertEquals("El vals", text(row(grid, 1), R.id.description));

        // Scrolling far past the content reaches the bottom of the scroll view, which asks for the
        // next page.
        photos.scrollView.scrollTo(0, 100000);
        TestSupport.run(1000);
        // The second page adds the remaining 2 photos, so 15 + 2 = 17.
        assertEquals(17, grid.getAdapter().getItemCount());
        // The oldest photo lands at the last index, 16.
        assertEquals("Baile 15", text(row(grid, 16), R.id.description));

        Map<String, Object> newest = new HashMap<>();
        newest.put("image", "");
        newest.put("description", "Las mañanitas");
        newest.put("likes", 0);
        newest.put("date", Timestamp.now());
        FirebaseFirestore.getInstance().collection("events/eventDemoEn/photos/album2/photos").add(newest);
        // SwipeRefreshLayout offers no public getter for its listener, so reflection reads the
        // private mListener field and calls onRefresh as a pull gesture would.
        Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
        pull.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pull.get(photos.swipeRefresh)).onRefresh();
        TestSupport.run(1000);
        // The album now holds 18 photos, but a refresh drops the loaded pages and loads only the
        // first 15 again.
        assertEquals("a refresh starts again from the newest", 15, grid.getAdapter().getItemCount());
        assertEquals("Las mañanitas", text(row(grid, 0), R.id.description));

        // a page asked for just before another album is chosen stays out of that album
        photos.scrollView.scrollTo(0, 0);
        // This scroll asks for a second page of album2, and the tab change follows before that
        // page can arrive.
        photos.scrollView.scrollTo(0, 100000);
        photos.tabs.getTabAt(0).select();
        TestSupport.run(1000);
        // Album1 shows just its own 3 photos, so the late album2 page was not appended to it.
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    /**
     * Covers the organizer (role 2, no guest) picking a gallery picture, uploading it with a
     * description and returning the result to the grid.
     */
    @Test
    public void theOrganizerUploadsAPickedPhotoWithItsDescriptionAndTheGridAndCountsFollow() throws Exception {
        Photos photos = MenuScreen.open(DemoEvent.enter(2, ""), "PHOTOS", Photos.class);
        // As the organizer, the add button offers a choice, and "Upload photo" starts PhotosAdd.
        photos.addButton.performClick();
        TestSupport.choose("Upload photo");
        PhotosAdd add = TestSupport.follow(photos, PhotosAdd.class);
        Intent addIntent = add.getIntent();
        // The photo total passed to PhotosAdd is 5, which equals album1's three photos plus
        // album2's two.
        assertEquals(5, addIntent.getIntExtra("numberOfPhotos", 0));

        add.uploadButton.performClick();
        // Upload with no picture chosen is refused with a toast.
        assertEquals("Select a photo to upload", TestSupport.toast());

        add.galleryButton.performClick();
        // TestSupport delivers a yellow picture as the gallery result.
        TestSupport.pickPicture(add, Color.YELLOW);
        // closing the gallery again without a pick keeps the picked picture
        add.galleryButton.performClick();
        // A cancelled second pick must not clear the first picture; otherwise the upload below
        // would again ask for a photo.
        TestSupport.cancelPicture(add);
        add.descriptionInput.setText("La tarta");
        add.uploadButton.performClick();
        TestSupport.run(1500);
        assertEquals("You have uploaded the photo", TestSupport.toast());
        // The album's photosNumber goes from 3 to 4 after the upload.
        assertEquals(4L, LocalStore.current().read("events/eventDemoEn/photos/album1").get("photosNumber"));
        Intent result = shadowOf(add).getResultIntent();
        // The result carries the total raised by one: 5 becomes 6.
        assertEquals(6, result.getIntExtra("numberOfPhotos", 0));

        // The result is handed back to Photos under the original request intent, as if PhotosAdd
        // had returned normally.
        shadowOf(photos).receiveResult(addIntent, Activity.RESULT_OK, result);
        TestSupport.run(1000);
        RecyclerView grid = photos.findViewById(R.id.listView);
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("La tarta", text(row(grid, 0), R.id.description));
        // The uploaded photo is the newest one, so it is first in the screen's photos list.
        Map<String, Object> uploaded = photos.photos.get(0);
        assertEquals("[admin]", uploaded.get("author"));
        // The image field holds a file URI, and the file it points to must exist.
        assertTrue("the picture is in Storage", new File(Uri.parse(uploaded.get("image").toString()).getPath()).isFile());
        // Photos takes its photoCount from the returned extra, 6.
        assertEquals(6, photos.photoCount);
    }

    /**
     * Covers the organizer adding an album, editing album1's title and download flag, exporting
     * its photos and deleting it.
     */
    @Test
    public void theOrganizerCreatesEditsExportsAndDeletesAlbums() throws Exception {
        Photos photos = MenuScreen.open(DemoEvent.enter(2, ""), "PHOTOS", Photos.class);
        photos.addButton.performClick();
        TestSupport.choose("Add album");
        PhotosEdit album = TestSupport.follow(photos, PhotosEdit.class);
        // Saving with an empty title is rejected.
        album.saveButton.performClick();
        TestSupport.run(500);
        // The title label switches to the error colour argb(255, 251, 0, 73), and no album3
        // document is written.
        assertEquals("an untitled album is not saved", Color.argb(255, 251, 0, 73), album.titleTextView.getCurrentTextColor());
        assertNull(LocalStore.current().read("events/eventDemoEn/photos/album3"));
        album.titleEditText.setText("Baile");
        // The open button sets the new album's open flag, which is stored as true.
        album.openButton.performClick();
        album.saveButton.performClick();
        TestSupport.run(500);
        Map<String, Object> saved = LocalStore.current().read("events/eventDemoEn/photos/album3");
        assertEquals("Baile", saved.get("title"));
        assertEquals(true, saved.get("open"));
        // The new album is numbered 3 after the two existing albums, and it starts with 0 photos.
        assertEquals(3L, saved.get("albumNumber"));
        assertEquals(0L, saved.get("photosNumber"));

        photos.editButton.performClick();
        PhotosEdit edit = TestSupport.follow(photos, PhotosEdit.class);
        assertEquals("Ceremonia", edit.titleEditText.getText().toString());
        edit.titleEditText.setText("Misa");
        // The download button flips album1's download flag, which is then saved as false.
        edit.downloadButton.performClick();
        edit.saveButton.performClick();
        TestSupport.run(500);
        assertEquals("Misa", LocalStore.current().read("events/eventDemoEn/photos/album1").get("title"));
        assertEquals(false, LocalStore.current().read("events/eventDemoEn/photos/album1").get("download"));

        edit.exportButton.performClick();
        // Export copies each photo to the device, so it gets a longer run than a plain save.
        TestSupport.run(3000);
        assertEquals("You have exported the album", TestSupport.toast());
        // One MediaStore insert per album1 photo gives 3 insert statements.
        assertEquals("each photo went to the device gallery", 3,
                shadowOf(edit.getContentResolver()).getInsertStatements().size());

        edit.deleteButton.performClick();
        // After confirming "Delete", album1's document is removed. PhotosEdit returns
        // "albumDeleted" as the result data and finishes.
        TestSupport.choose("Delete");
        assertNull(LocalStore.current().read("events/eventDemoEn/photos/album1"));
        assertEquals("albumDeleted", shadowOf(edit).getResultIntent().getData().toString());
        assertTrue(edit.isFinishing());
    }

    /**
     * Checks that one unreadable photo does not stop the export of the others, and that the final
     * toast reports the partial result.
     */
    @Test
    public void anExportGoesOnPastAPhotoThatFailsToLoadAndSaysNotAllWereSaved() throws Exception {
        Photos photos = MenuScreen.open(DemoEvent.enter(2, ""), "PHOTOS", Photos.class);
        // The stored map is copied, so the broken image URI reaches the store only through
        // TestSupport.put.
        Map<String, Object> first = new HashMap<>(LocalStore.current().read("events/eventDemoEn/photos/album1/photos/photoCeremony1"));
        first.put("image", "file:///missing/photo.png");
        TestSupport.put("events/eventDemoEn/photos/album1/photos/photoCeremony1", first);
        photos.editButton.performClick();
        PhotosEdit edit = TestSupport.follow(photos, PhotosEdit.class);
        edit.exportButton.performClick();
        // How long the failed load takes is not fixed, so the test waits for the toast instead of
        // running a set time.
        assertTrue(TestSupport.waitFor(() -> TestSupport.toast() != null));
        assertEquals("Not all photos were downloaded, please try again later", TestSupport.toast());
        // With one photo broken, 3 − 1 = 2 photos were inserted.
        assertEquals("the two other photos went to the device gallery", 2,
                shadowOf(edit.getContentResolver()).getInsertStatements().size());
    }

    /**
     * Covers the full-screen gallery: description, zoom limit, like and save as a guest, then
     * deletion as the organizer.
     */
    @Test
    public void theGalleryZoomsLikesAndSavesAPhotoAndTheOrganizerDeletesIt() throws Exception {
        Photos photos = MenuScreen.open(DemoEvent.enter(1, "guestAna"), "PHOTOS", Photos.class);
        RecyclerView grid = photos.findViewById(R.id.listView);
        // Tapping row 1 (photoCeremony2) opens the gallery on that photo. Its delete button is
        // hidden for a guest.
        row(grid, 1).findViewById(R.id.photo).performClick();
        PhotosGallery gallery = TestSupport.follow(photos, PhotosGallery.class);
        assertEquals("Entrada de la quinceañera", gallery.descriptionView.getText().toString());
        assertEquals(View.GONE, gallery.deleteButton.getVisibility());
        RecyclerView pager = gallery.findViewById(R.id.listView);
        PhotoView page = row(pager, 1).findViewById(R.id.photo);
        // Asking for five times zoom is clamped to the PhotoView maximum, which is 2.
        page.setScale(5f);
        assertEquals("zoom stops at twice the size", 2f, page.getScale(), 0f);

        gallery.likeButton.performClick();
        TestSupport.run(500);
        // photoCeremony2 had 7 likes, and the gallery's like adds one, giving 8 both in the view
        // and in the store.
        assertEquals("8", gallery.likeCountView.getText().toString());
        assertEquals(8L, LocalStore.current().read("events/eventDemoEn/photos/album1/photos/photoCeremony2").get("likes"));
        gallery.exportButton.performClick();
        TestSupport.run(1000);
        assertEquals("You have saved the photo", TestSupport.toast());

        // The test signs in as the organizer on the same Photos screen, then opens row 0
        // (photoCeremony3), where delete is available.
        TestSupport.signIn("DemoEn", 2, "");
        row(grid, 0).findViewById(R.id.photo).performClick();
        PhotosGallery organizer = TestSupport.follow(photos, PhotosGallery.class);
        // The image path is read before deletion so the test can then check that its file was
        // removed.
        String image = organizer.photos.get(0).get("image").toString();
        assertTrue(new File(Uri.parse(image).getPath()).isFile());
        organizer.deleteButton.performClick();
        TestSupport.choose("Delete");
        assertNull(LocalStore.current().read("events/eventDemoEn/photos/album1/photos/photoCeremony3"));
        // Deleting the photo lowers album1's photosNumber from 3 to 2.
        assertEquals(2L, LocalStore.current().read("events/eventDemoEn/photos/album1").get("photosNumber"));
        assertFalse("the stored file is gone", new File(Uri.parse(image).getPath()).exists());
        // After the deletion, the gallery shows the next photo, photoCeremony2.
        assertEquals("Entrada de la quinceañera", organizer.descriptionView.getText().toString());
        // The result lists the ids of the 2 photos left, so that Photos can update its grid.
        assertEquals(2, ((List<?>) shadowOf(organizer).getResultIntent().getSerializableExtra("idsList")).size());
    }
}
