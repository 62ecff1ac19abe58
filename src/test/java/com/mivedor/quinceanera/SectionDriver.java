package com.mivedor.quinceanera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the tests of the lists that organizers reorder share, beside SectionScreens. */
public final class SectionDriver {
    private SectionDriver() {
    }

    /** The documents of the event's collection, ordered by "number". */
    public static List<QueryDocumentSnapshot> documents(String collection) {
        Task<QuerySnapshot> task = FirebaseFirestore.getInstance().collection(SectionScreens.documentPath(collection)).orderBy("number").get();
        TestSupport.run(100);
        List<QueryDocumentSnapshot> list = new ArrayList<>();
        for (QueryDocumentSnapshot doc : task.getResult()) list.add(doc);
        return list;
    }

    /** Stores a small picture at the Storage path and answers its download URL. */
    public static String storedPicture(String path) throws java.io.IOException {
        java.io.File png = java.io.File.createTempFile("picture", ".png");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(png)) {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StorageReference picture = FirebaseStorage.getInstance().getReference().child(path);
        picture.putFile(Uri.fromFile(png), null);
        TestSupport.run(100);
        Task<Uri> url = picture.getDownloadUrl();
        TestSupport.run(100);
        return url.getResult().toString();
    }

    /** Answers the gallery that the activity has just opened with a picked picture. */
    public static void pickImage(Activity activity) throws Exception {
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_PICK.equals(gallery.getAction())) throw new AssertionError(gallery);
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, SectionScreens.pickedImage());
        TestSupport.run(300);
    }

    /** Runs the main looper until the condition holds (Picasso decodes on its own threads), at most 5 s. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            TestSupport.run(50);
        }
        return condition.getAsBoolean();
    }

    /** The text a view inside the given one shows. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Drags a row of a list by a long press down onto the place of a later row, as a finger would:
     * press the row's edge (a text field would take the long press), hold, move in small steps,
     * release. The later row must not be the last one, so the finger stays inside the list and the
     * list does not scroll.
     */
    public static void drag(RecyclerView list, int from, int to) {
        View row = SectionScreens.row(list, from);
        View target = SectionScreens.row(list, to);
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
}
