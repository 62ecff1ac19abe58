/*
 * Gives the app one logging entry point: each method passes its tag and message to the
 * android.util.Log call of the same level. The second error overload also hands over a Throwable,
 * whose stack trace Log.e prints after the message.
 */
package com.mivedor.quinceanera;

import android.util.Log;

/**
 * The app's log: thin static wrappers over android.util.Log, one per level.
 */
public class AppLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void verbose(String tag, String message) {
        Log.v(tag, message);
    }

    public static void warning(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }
}
