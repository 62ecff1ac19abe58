/*
 * Runs the real start of the app under Robolectric, with a local Spotify web API server answering
 * at the app's configured URL, and records what the first screen ends up showing. The order
 * matters. The server is started before the activity. Device time (10 s) passes before the view
 * tree is read. Finished animations are cleared before the tree is printed and drawn into the PNG.
 */
package com.mivedor.quinceanera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivedor.quinceanera.Password.Password;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric (the Android host here): launches Password, lets the intro
 * run, prints the texts the screen shows and saves a PNG of it as target/start.png. Run it with
 * the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Started before Password is built, so the app's Spotify URL answers while the intro runs.
        spotify.WebApiServer.serve(RuntimeEnvironment.getApplication().getString(R.string.spotify_api_url));
        Password activity = Robolectric.buildActivity(Password.class).setup().get();
        // 100 steps of 100 ms give the intro 10 s of device time.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        View root = activity.getWindow().getDecorView();
        // Must run before root.draw. Otherwise finished animations would be drawn from their first
        // frame.
        settle(root);
        System.out.println("== " + activity.getClass().getName() + " shows:");
        print(root);
        // Sized to the decor view, which has a size only because setup and the looper steps have
        // laid it out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screen saved as " + png.getAbsolutePath());
    }

    /** Drops finished view animations: a direct draw would replay them from their first frame. */
    private static void settle(View view) {
        // Only animations that have ended are cleared. One still running is left alone.
        if (view.getAnimation() != null && view.getAnimation().hasEnded()) view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) settle(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            // The hint is printed only when the field shows no text, and a view with neither text
            // nor hint prints nothing.
            String hint = text.getHint() != null && shown.isEmpty() ? "(hint) " + text.getHint() : "";
            if (!shown.isEmpty() || !hint.isEmpty()) System.out.println("  " + shown + hint);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
