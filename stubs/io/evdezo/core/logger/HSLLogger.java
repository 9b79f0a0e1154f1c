package io.evdezo.core.logger;

import android.util.Log;

/**
 * Stand-in for the Evdezo SDK's logger (no registry serves it): writes to the Android log.
 */
public final class HSLLogger {
    private static final String TAG = "Evdezo";

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void i(String message) {
        Log.i(TAG, message);
    }

    public static void printStackTraceMin(Throwable throwable, String message) {
        Log.w(TAG, message + ": " + throwable);
    }
}
