package com.mivedor.quinceanera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.android.gms.tasks.Task;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the section tests share: entering an event, opening a section as the menu does, the event's documents. */
public final class SectionDriver {
    public static final String EVENT = "7";

    private SectionDriver() {
    }

    /** Saves the profile the way login does: the event and the role (2 organizer, 1 guest). */
    public static void enter(int userId) {
        RuntimeEnvironment.getApplication().getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", EVENT).putInt("userId", userId).commit();
    }

    /** The event's collection, e.g. "court" for events/event7/court. */
    public static CollectionReference collection(String name) {
        return FirebaseFirestore.getInstance().collection("events").document("event" + EVENT).collection(name);
    }

    public static void seed(String collection, String id, Map<String, Object> data) {
        collection(collection).document(id).set(data);
        TestSupport.run(100);
    }

    /** The documents of the event's collection, ordered by "number". */
    public static List<QueryDocumentSnapshot> documents(String collection) {
        Task<QuerySnapshot> task = collection(collection).orderBy("number").get();
        TestSupport.run(100);
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) list.add(doc);
        return list;
    }

    /** Opens a section as the menu does (UiHelper.openActivity) and starts the intent it sends. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(String storyboard, String storyboardId) {
        Activity menu = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new UiHelper().openActivity(storyboard, storyboardId, menu);
        return (T) follow(menu);
    }

    /** Starts the activity that the given one has just started, as the system would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            Activity started = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    next.getComponent().getClassName()), next).setup().get();
            TestSupport.run(500);
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds (Picasso decodes on its own threads), at most 5 s. */
    public static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            TestSupport.run(50);
        }
        return condition.getAsBoolean();
    }

    /** The text of the last toast the app showed (UiHelper's toasts carry their own view). */
    public static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    /**
     * Drags a row of a list by a long press down onto the place of a later row, as a finger would:
     * press the row's edge (a text field would take the long press), hold, move in small steps,
     * release. The later row must not be the last one, so the
     * finger stays inside the list and the list does not scroll.
     */
    public static void drag(RecyclerView list, int from, int to) {
        View row = list.findViewHolderForAdapterPosition(from).itemView;
        View target = list.findViewHolderForAdapterPosition(to).itemView;
        float x = row.getLeft() + 2;
        float y = row.getTop() + row.getHeight() / 2f;
        float endY = target.getTop() + target.getHeight() * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        TestSupport.run(700);
        for (int step = 1; step <= 10; step++) {
            touch(list, down, MotionEvent.ACTION_MOVE, x, y + (endY - y) * step / 10f);
            TestSupport.run(50);
        }
        touch(list, down, MotionEvent.ACTION_UP, x, endY);
        TestSupport.run(500);
    }

    private static void touch(RecyclerView list, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A small picture, as a PNG file holds it. */
    public static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Answers the gallery that the activity has just opened with a picked picture. */
    public static void pickImage(Activity activity) {
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_PICK.equals(gallery.getAction())) throw new AssertionError(gallery);
        File picture = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(png());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        TestSupport.run(300);
    }

    /** The row of a list at the given place. */
    public static View item(RecyclerView list, int index) {
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** The text a view inside the given one shows. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Clicks the entry of the shown action sheet that reads the given text. */
    public static void chooseInSheet(String text) {
        Dialog sheet = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row).getText().toString().equals(text)) {
                row.performClick();
                TestSupport.run(300);
                return;
            }
        }
        throw new AssertionError("no sheet entry " + text);
    }
}
