package com.mivedor.quinceanera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Administration.Administration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** An organizer inside an event, as the code screen leaves the app after an admin entry. */
public final class Organizer {
    public static final String EVENT = "10011765432100";

    private Organizer() {
    }

    /** The event's private record and menu, and the profile settings an admin login stores. */
    public static SharedPreferences enter(long coins, String... purchaseIds) {
        Map<String, Object> record = new HashMap<>();
        record.put("adminPassword", "20240511");
        record.put("guestPassword", "20240512");
        record.put("open", true);
        record.put("paid", 0);
        record.put("coins", coins);
        record.put("download", "design,about,guests");
        record.put("purchases", new ArrayList<>(Arrays.asList(purchaseIds)));
        record.put("regenerations", 0);
        record.put("eventTitle", "");
        LocalStore.current().set("backend/event" + EVENT, record, false);
        Map<String, Object> menu = new HashMap<>();
        menu.put("sections", new ArrayList<>());
        LocalStore.current().set("events/event" + EVENT + "/design/menu", menu, false);
        SharedPreferences profile = RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE);
        profile.edit().putString("eventNumber", EVENT).putInt("userId", 2).putString("eventTitle", "").putString("paid", "free").apply();
        return profile;
    }

    public static Map<String, Object> record() {
        return LocalStore.current().read("backend/event" + EVENT);
    }

    /** Opens the administration screen from the menu's entry, as the menu does by its data. */
    public static Administration administration() {
        Administration administration = Robolectric.buildActivity(Administration.class).setup().get();
        TestSupport.run(2000);
        return administration;
    }

    /** The administration row that shows the given title, scrolled into view. */
    public static View row(Administration administration, String title) {
        RecyclerView list = administration.findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            TestSupport.run(100);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row.findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Taps the administration row with the title and follows the screen it starts. */
    public static <T extends Activity> T open(String title, Class<T> expected) {
        Administration administration = administration();
        row(administration, title).performClick();
        return follow(administration, expected);
    }

    /** The text of the last toast the app showed (its toasts carry their own view). */
    public static String toast() {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    /** Starts the screen that the given one started last, as the system would, and lets it load. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        T screen = Robolectric.buildActivity(expected, next).setup().get();
        TestSupport.run(3000);
        return screen;
    }
}
