package com.mivedor.quinceanera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Administration.Administration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** An organizer inside a new event, as an admin entry on the code screen leaves the app. */
public final class Organizer {
    private Organizer() {
    }

    /**
     * Creates a free event with the sections, gives it the coins (as the rewards screen would)
     * and stores the profile settings an organizer's login stores. Answers the backend's reply.
     */
    public static Map<String, Object> enter(long coins, String... purchaseIds) {
        Map<String, Object> event = TestSupport.createEvent(purchaseIds);
        Map<String, Object> earned = new HashMap<>();
        earned.put("coins", coins);
        LocalStore.current().update("backend/event" + event.get("eventNumber"), earned);
        SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
        profile.edit().putString("eventNumber", event.get("eventNumber").toString()).putInt("userId", 2)
                .putString("eventTitle", "").putString("paid", "free").apply();
        return event;
    }

    public static String event() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).getString("eventNumber", "");
    }

    /** Opens the administration screen, as the menu's administration entry does. */
    public static Administration administration() {
        Administration administration = Robolectric.buildActivity(Administration.class).setup().get();
        TestSupport.run(2000);
        return administration;
    }

    /** Taps the administration row with the title and follows the screen it starts. */
    public static <T extends Activity> T open(String title, Class<T> expected) {
        Administration administration = administration();
        TestSupport.row((RecyclerView) administration.findViewById(R.id.listView), title).performClick();
        return TestSupport.follow(administration, expected);
    }
}
