package com.mivedor.quinceanera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.functions.FirebaseFunctions;

import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the tests share: the device's time passing, and following the screens the app starts. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper for the given milliseconds of device time, in short steps. */
    public static void run(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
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
        run(3000);
        return screen;
    }

    /**
     * Creates a free event with the given sections the way the packages screen asks the backend
     * to, and answers the backend's reply (eventNumber, adminPassword, guestPassword).
     */
    public static Map<String, Object> createEvent(String... purchaseIds) {
        FirebaseAuth.getInstance().signInAnonymously();
        List<Map<String, Object>> purchase = new ArrayList<>();
        for (String purchaseId : purchaseIds) {
            Task<DocumentSnapshot> read = FirebaseFirestore.getInstance().collection("purchase")
                    .document("settings").collection("list").document(purchaseId).get();
            run(100);
            Map<String, Object> item = new HashMap<>(read.getResult().getData());
            item.put("title", "");
            item.put("number", purchase.size() % 2 == 0 ? purchase.size() + 1 : purchase.size() + 100);
            purchase.add(item);
        }
        Map<String, Object> details = new HashMap<>();
        details.put("paid", 0);
        Map<String, Object> data = new HashMap<>();
        data.put("details", details);
        data.put("purchase", purchase);
        Object[] reply = new Object[1];
        FirebaseFunctions.getInstance().getHttpsCallable("purchaseProfile").call(data)
                .addOnSuccessListener(result -> reply[0] = result.getData());
        run(200);
        return (Map<String, Object>) reply[0];
    }
}
