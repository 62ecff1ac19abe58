package com.mivedor.quinceanera;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/** What the tests share: letting the main looper run, as the device would between taps. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Runs the main looper for the given milliseconds of device time, in short steps. */
    public static void run(long millis) {
        for (long done = 0; done < millis; done += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
