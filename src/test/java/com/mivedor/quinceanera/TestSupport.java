package com.mivedor.quinceanera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.mivedor.quinceanera.Password.Password;
import com.mivedor.quinceanera.Purchase.PurchasePackages;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the device's time passing, the screens the app starts, the user's taps,
 * the gallery's answers, the profile that login leaves and the server's stored documents.
 */
public final class TestSupport {
    private static final Map<Activity, ActivityController<?>> screens = new WeakHashMap<>();
    private static int picks;

    private TestSupport() {
    }

    /** Runs the main looper for the given milliseconds of device time, in short steps. */
    public static void run(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the main looper until the condition holds (Picasso decodes on its own threads), at most 5 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            run(50);
        }
        return condition.getAsBoolean();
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
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        screens.put(controller.get(), controller);
        run(3000);
        return controller.get();
    }

    /**
     * Opens the edit screen that from started and taps SAVE before the first snapshot brings its
     * rows: the rows still load and SAVE can be tapped again.
     */
    public static void saveBeforeRowsLoad(Activity from, Class<? extends Activity> edit) {
        ActivityController<? extends Activity> opening = Robolectric.buildActivity(edit, shadowOf(from).peekNextStartedActivity());
        View save = opening.create().get().findViewById(R.id.saveButton);
        save.performClick();
        opening.start().resume().visible();
        run(300);
        assertTrue("the rows load", ((RecyclerView) opening.get().findViewById(R.id.listView)).getAdapter().getItemCount() > 0);
        assertTrue("SAVE is ready again", save.isEnabled());
    }

    /** The user comes back to a screen that follow started, from another one. */
    public static void comeBack(Activity screen) {
        screens.get(screen).pause().resume();
        run(300);
    }

    /** The row of the list at the position, scrolled into view. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        run(300);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position + " is shown", holder);
        return holder.itemView;
    }

    /** The row of a list whose title shows the given text, scrolled into view. */
    public static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(list, i);
            TextView text = row.findViewById(R.id.title);
            if (text != null && title.equals(text.getText().toString())) return row;
        }
        throw new AssertionError("no row " + title);
    }

    /** Clicks the view of the given id inside the given one. */
    public static void click(View within, int id) {
        within.findViewById(id).performClick();
        run(500);
    }

    /** The text a view inside the given one shows. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Types text one key at a time, as the keyboard does. */
    public static void type(EditText field, String text) {
        field.requestFocus();
        for (char c : text.toCharArray()) field.append(String.valueOf(c));
    }

    /** Taps the option of the open action sheet that shows the given text. */
    public static void choose(String option) {
        View shown = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), option);
        assertNotNull("the sheet offers " + option, shown);
        shown.performClick();
        run(1000);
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

    /**
     * Drags a row of a list by a long press down onto the place of a later row, as a finger would:
     * press the row's edge (a text field would take the long press), hold, move in small steps,
     * release. The later row must not be the last one, so the finger stays inside the list and the
     * list does not scroll.
     */
    public static void drag(RecyclerView list, int from, int to) {
        View row = row(list, from);
        View target = row(list, to);
        float x = row.getLeft() + 2;
        float y = row.getTop() + row.getHeight() / 2f;
        float endY = target.getTop() + target.getHeight() * 3 / 4f;
        long down = SystemClock.uptimeMillis();
        touch(list, down, MotionEvent.ACTION_DOWN, x, y);
        run(700);
        for (int step = 1; step <= 10; step++) {
            touch(list, down, MotionEvent.ACTION_MOVE, x, y + (endY - y) * step / 10f);
            run(50);
        }
        touch(list, down, MotionEvent.ACTION_UP, x, endY);
        run(500);
    }

    private static void touch(RecyclerView list, long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    /** The gallery that the activity has just opened answers with a picked picture of the colour. */
    public static void pickPicture(Activity activity, int color) {
        Bitmap image = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        image.eraseColor(color);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/" + ++picks);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        answerGallery(activity, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** The gallery that the activity has just opened is closed without a pick. */
    public static void cancelPicture(Activity activity) {
        answerGallery(activity, Activity.RESULT_CANCELED, null);
    }

    private static void answerGallery(Activity activity, int resultCode, Intent data) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
        run(300);
    }

    /** The profile that login and installation leave: event, role (2 organizer, 1 guest), guest id. */
    public static void signIn(String event, int userId, String guestId) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("profile", Context.MODE_PRIVATE).edit()
                .putString("eventNumber", event).putInt("userId", userId).commit();
        if (guestId != null) new UiHelper().saveString("guestId", guestId, context);
    }

    /** The path of a collection of the signed-in event. */
    public static String documentPath(String collection) {
        return "events/event" + Organizer.event() + "/" + collection;
    }

    /** Writes a document the server already holds. */
    public static void put(String path, Map<String, Object> data) {
        FirebaseFirestore.getInstance().document(path).set(data);
        run(100);
    }

    /** The documents of a collection of the signed-in event, ordered by "number" where they have one. */
    public static List<QueryDocumentSnapshot> documents(String collection) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(documentPath(collection)).get();
        run(100);
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) list.add(doc);
        list.sort(Comparator.comparing(doc -> doc.getLong("number"), Comparator.nullsLast(Comparator.naturalOrder())));
        return list;
    }

    /** Stores a small picture at the Storage path and answers its download URL. */
    public static String storedPicture(String path) throws IOException {
        File png = File.createTempFile("picture", ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StorageReference picture = FirebaseStorage.getInstance().getReference().child(path);
        picture.putFile(Uri.fromFile(png), null);
        run(100);
        Task<Uri> url = picture.getDownloadUrl();
        run(100);
        return url.getResult().toString();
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

    /** CREATE on the code screen, then the packages screen's button; follows to what it opens. */
    public static <T extends Activity> T createFrom(int packagesButton, Class<T> opened) {
        Password password = Robolectric.buildActivity(Password.class).setup().get();
        run(6000);
        password.findViewById(R.id.purchaseButton).performClick();
        PurchasePackages packages = follow(password, PurchasePackages.class);
        packages.findViewById(packagesButton).performClick();
        run(3000);
        return follow(packages, opened);
    }
}
