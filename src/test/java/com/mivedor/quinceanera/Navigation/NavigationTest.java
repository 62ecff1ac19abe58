/*
 * Tests the places section (Navigation) end to end through MenuScreen. As a guest (user 1), places
 * appear as map markers and swipeable cards, and the buttons start map or Uber intents. As the
 * organizer (user 2), a place is added through NavigationEdit and the mapController picker, or
 * edited and deleted. Setup enters an event with the navigation section and keeps the collection
 * path. The KnownPlaces shadow replaces Geocoder, so only one search gives a result.
 */
package com.mivedor.quinceanera.Navigation;

import static com.mivedor.quinceanera.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.firestore.LocalStore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.mivedor.quinceanera.TestSupport;
import com.mivedor.quinceanera.Menu.MenuScreen;
import com.mivedor.quinceanera.Organizer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NavigationTest.KnownPlaces.class)
public class NavigationTest {
    /**
     * Path of the navigation collection; each place is stored at places plus "/" plus an id.
     */
    private String places;

    @Before
    public void host() {
        Robolectric.setupContentProvider(PicassoProvider.class);
        Organizer.enter(0, "idNavigation");
        places = documentPath("navigation");
    }

    /**
     * Builds a place document. The time is "1" + number + ":30", so number 1 gives "11:30" and 2
     * gives "12:30". uber 1 shows the card's Uber button and 0 hides it.
     */
    private static Map<String, Object> place(String title, int number, int uber, double latitude, double longitude) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("title", title);
        doc.put("address", title + " street 1");
        doc.put("time", "1" + number + ":30");
        doc.put("uber", uber);
        doc.put("latitude", latitude);
        doc.put("longitude", longitude);
        doc.put("photo", "");
        doc.put("number", number);
        return doc;
    }

    /** The host's geocoder: knows one place. */
    @Implements(Geocoder.class)
    public static class KnownPlaces {
        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            if (!name.equals("Guadalajara Av. Juarez 1")) return Collections.emptyList();
            Address address = new Address(Locale.getDefault());
            address.setLatitude(20.67);
            address.setLongitude(-103.35);
            return Collections.singletonList(address);
        }
    }

    /**
     * A quick pan: down at (300, 300), one move by (dx, dy) 50 ms later, and up 50 ms after that,
     * all given at once without running the looper between them.
     */
    private static void drag(View surface, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300 + dx, 300 + dy, 0));
    }

    @Test
    public void guestSeesPlacesAsMarkersAndCardsAndStartsNavigationOrUber() {
        signIn(Organizer.event(), 1, null);
        put(places + "/church", place("Church", 1, 1, 19.43, -99.13));
        put(places + "/hall", place("Hall", 2, 0, 19.5, -99.2));

        Navigation screen = MenuScreen.open(MenuScreen.show(), "PLACES", Navigation.class);

        ViewGroup surface = (ViewGroup) screen.mapFragment.getView();
        // The map view has one child per place; the first describes Church by title and address.
        assertEquals(2, surface.getChildCount());
        assertEquals("Church\nChurch street 1", surface.getChildAt(0).getContentDescription());
        LatLng camera = screen.map.getCameraPosition().target;
        // The camera starts on the first place, Church at 19.43.
        assertEquals(19.43, camera.latitude, 0.001);
        // With two places the page indicator shows.
        assertEquals(View.VISIBLE, screen.pageIndicator.getVisibility());

        View church = row(screen.recyclerView, 0);
        assertEquals("11:30", ((TextView) church.findViewById(com.mivedor.quinceanera.R.id.time)).getText().toString());
        assertEquals(View.VISIBLE, church.findViewById(com.mivedor.quinceanera.R.id.uberButton).getVisibility());

        church.findViewById(com.mivedor.quinceanera.R.id.navigationButton).performClick();
        Intent maps = shadowOf(screen).getNextStartedActivity();
        // The directions link carries the place's latitude and longitude as daddr.
        assertEquals("http://maps.google.com/maps?daddr=19.43,-99.13", maps.getDataString());

        church.findViewById(com.mivedor.quinceanera.R.id.uberButton).performClick();
        String uber = shadowOf(screen).getNextStartedActivity().getDataString();
        assertTrue(uber, uber.startsWith("https://m.uber.com/ul/?action=setPickup"));
        // Only the start and the dropoff end of the Uber link are checked; the pickup in between
        // is not.
        assertTrue(uber, uber.endsWith("dropoff[latitude]=19.43&dropoff[longitude]=-99.13"));

        // Scrolling to the second card and waiting 1500 ms selects it: the index becomes 1, the
        // camera moves to Hall at 19.5, and Hall's uber 0 hides its Uber button.
        screen.recyclerView.smoothScrollToPosition(1);
        TestSupport.run(1500);
        assertEquals(1, screen.selectedIndex);
        assertEquals(19.5, screen.map.getCameraPosition().target.latitude, 0.001);
        assertEquals(View.GONE, row(screen.recyclerView, 1).findViewById(com.mivedor.quinceanera.R.id.uberButton).getVisibility());
    }

    @Test
    public void organizerAddsAPlaceWithItsTimeLocationAndPhoto() throws Exception {
        signIn(Organizer.event(), 2, null);
        Navigation screen = MenuScreen.open(MenuScreen.show(), "PLACES", Navigation.class);
        // With no places the empty state's button reads ADD.
        assertEquals("ADD", screen.emptyButton.getText().toString());
        screen.addButton.performClick();
        NavigationEdit edit = follow(screen, NavigationEdit.class);

        type(edit.titleInput, "Church");
        type(edit.addressInput, "Main street 1");
        // Typing "183" shows "18:3" because the colon is inserted after the hour; the "0" typed
        // later completes "18:30", the value that gets saved.
        type(edit.timeInput, "183");
        edit.saveButton.performClick();
        TestSupport.run(300);
        assertEquals("the colon comes by itself", "18:3", edit.timeInput.getText().toString());
        type(edit.timeInput, "0");
        edit.saveButton.performClick();
        TestSupport.run(300);
        // A save without a map location stores nothing and turns the map label red, argb(255, 251,
        // 0, 73).
        assertTrue("no place without a location", documents("navigation").isEmpty());
        assertEquals(android.graphics.Color.argb(255, 251, 0, 73), edit.mapLabel.getCurrentTextColor());

        edit.mapButton.performClick();
        // peek reads the map request without taking it off the queue; it is kept to deliver the
        // picker's result back to the editor further down.
        Intent request = shadowOf(edit).peekNextStartedActivity();
        mapController map = follow(edit, mapController.class);
        // The picker opens with the address already typed in the editor.
        assertEquals("Main street 1", map.addressInput.getText().toString());
        map.cityInput.setText("Nowhere at all");
        // Done on the city field runs the search; this city is unknown to KnownPlaces, so the
        // toast reports no results.
        map.cityInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("No results for this search", TestSupport.toast());
        map.cityInput.setText("Guadalajara");
        map.addressInput.setText("Av. Juarez 1");
        map.addressInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(20.67, map.googleMap.getCameraPosition().target.latitude, 0.001);
        LatLng before = map.googleMap.getCameraPosition().target;
        // The map follows the finger: moving left by 200 and down by 100 moves the centre east and
        // north.
        drag(map.mapFragment.getView(), -200, 100);
        LatLng after = map.googleMap.getCameraPosition().target;
        assertTrue("dragging left moves the centre east", after.longitude > before.longitude);
        assertTrue("dragging down moves the centre north", after.latitude > before.latitude);
        map.setButton.performClick();
        assertTrue(map.isFinishing());
        Intent result = shadowOf(map).getResultIntent();
        // The result carries the latitude as a float, so it is compared with the float value of
        // the camera's latitude.
        assertEquals((float) after.latitude, result.getFloatExtra("latitude", 0), 0.0001);
        // Hands the picker's result to the editor as if the picker had returned on its own.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, result);

        edit.uberButton.performClick();
        assertEquals("Uber enabled", edit.uberButton.getText().toString());
        edit.saveButton.performClick();
        TestSupport.run(500);
        List<QueryDocumentSnapshot> saved = documents("navigation");
        assertEquals(1, saved.size());
        assertEquals("18:30", saved.get(0).get("time"));
        // Stored numbers come back as Long: uber is 1 after the toggle, and this first place gets
        // number 1.
        assertEquals(1L, saved.get(0).get("uber"));
        assertEquals(1L, saved.get(0).get("number"));
        assertEquals(after.longitude, (Double) saved.get(0).get("longitude"), 0.0001);

        edit.galleryButton.performClick();
        // Picks a coloured picture from the gallery; after the upload, the place's photo is a
        // file: URI.
        pickPicture(edit, Color.rgb(200, 60, 90));
        edit.uploadButton.performClick();
        TestSupport.run(1000);
        assertTrue(documents("navigation").get(0).get("photo").toString().startsWith("file:"));
    }

    @Test
    public void organizerEditsAndDeletesAPlace() {
        signIn(Organizer.event(), 2, null);
        // A place stored with uber 0 opens with the button reading "Uber disabled".
        put(places + "/church", place("Church", 1, 0, 19.43, -99.13));
        Navigation screen = MenuScreen.open(MenuScreen.show(), "PLACES", Navigation.class);
        screen.editButton.performClick();
        NavigationEdit edit = follow(screen, NavigationEdit.class);
        assertEquals("Church", edit.titleInput.getText().toString());
        assertEquals("Uber disabled", edit.uberButton.getText().toString());

        // The field is cleared first so that only "Cathedral" remains after typing.
        edit.titleInput.setText("");
        type(edit.titleInput, "Cathedral");
        edit.saveButton.performClick();
        TestSupport.run(500);
        assertEquals("Cathedral", LocalStore.current().read(places + "/church").get("title"));
        // Editing the title leaves the stored latitude as it was.
        assertEquals(19.43, (Double) LocalStore.current().read(places + "/church").get("latitude"), 0.0001);

        edit.deleteButton.performClick();
        // Delete needs the confirmation choice; the document is then gone and the editor finishes.
        choose("Delete");
        assertNull(LocalStore.current().read(places + "/church"));
        assertTrue(edit.isFinishing());
    }
}
