package com.mivedor.quinceanera;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.LocalStore;
import com.mivedor.quinceanera.Administration.Administration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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

    /** The event's private record in the backend. */
    public static Map<String, Object> record() {
        return LocalStore.current().read("backend/event" + event());
    }

    /** Taps the option of the action sheet that shows the given text. */
    public static void choose(String option) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (option.equals(((TextView) rows.getChildAt(i)).getText().toString())) {
                rows.getChildAt(i).performClick();
                TestSupport.run(1000);
                return;
            }
        }
        throw new AssertionError("no option " + option);
    }

    /** Opens the administration screen, as the menu's administration entry does. */
    public static Administration administration() {
        Administration administration = Robolectric.buildActivity(Administration.class).setup().get();
        TestSupport.run(2000);
        return administration;
    }

    /** The administration row that shows the given title, scrolled into view. */
    public static View row(Administration administration, String title) {
        return row((RecyclerView) administration.findViewById(R.id.listView), title);
    }

    /** The row of a list that shows the given title, scrolled into view. */
    public static View row(RecyclerView list, String title) {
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
        return TestSupport.follow(administration, expected);
    }
}
