package com.mivedor.quinceanera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** What the section screens' tests share: a signed-in profile, the menu's way in, the server's data. */
public final class SectionScreens {
    public static final String EVENT = "7001";
    private static final Map<Activity, ActivityController<?>> screens = new java.util.WeakHashMap<>();

    private SectionScreens() {
    }

    /** The profile that login and installation leave: event, role (2 organizer, 1 guest), guest id. */
    public static void signIn(int userId, String guestId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", EVENT).putInt("userId", userId).apply();
        if (guestId != null) new UiHelper().saveString("guestId", guestId, context);
    }

    /** Opens a section the way the menu does (storyboard, storyboardId) and returns its screen. */
    public static <T extends Activity> T openFromMenu(String storyboard, String storyboardId, Class<T> screen) {
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        new UiHelper().openActivity(storyboard, storyboardId, menu);
        return follow(menu, screen);
    }

    /** Starts the screen that the last tap on `from` started, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull("a screen was started", started);
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(screen, started).setup();
        T activity = controller.get();
        screens.put(activity, controller);
        TestSupport.run(500);
        return activity;
    }

    /** The user comes back to a screen from another one. */
    public static void comeBack(Activity screen) {
        screens.get(screen).pause().resume();
        TestSupport.run(300);
    }

    public static String documentPath(String collection) {
        return "events/event" + EVENT + "/" + collection;
    }

    /** Writes a document the server already holds. */
    public static void put(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
        TestSupport.run(100);
    }

    /** The stored document, or null when there is none. */
    public static Map<String, Object> read(String path) {
        Task<DocumentSnapshot> task = FirebaseFirestore.getInstance().document(path).get();
        TestSupport.run(100);
        return task.getResult().getData();
    }

    /** The documents of a collection, in store order. */
    public static List<Map<String, Object>> readAll(String collectionPath) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(collectionPath).get();
        TestSupport.run(100);
        List<Map<String, Object>> all = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) all.add(doc.getData());
        return all;
    }

    /** A gallery pick: a picture file handed back to onActivityResult. */
    public static Intent pickedImage() throws Exception {
        File file = File.createTempFile("picked", ".png");
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 60, 90));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return new Intent().setData(Uri.fromFile(file));
    }

    /** The shown row of a list at position. */
    public static View row(RecyclerView list, int position) {
        TestSupport.run(100);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder.itemView;
    }

    /** Taps the option of the open action sheet whose text is `text`. */
    public static void chooseInSheet(String text) {
        View option = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull("the sheet offers " + text, option);
        option.performClick();
        TestSupport.run(500);
    }

    /** Types text one key at a time, as the keyboard does. */
    public static void type(android.widget.EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
