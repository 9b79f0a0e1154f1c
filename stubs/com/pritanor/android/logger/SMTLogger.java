package com.pritanor.android.logger;

import android.util.Log;

/**
 * Stand-in for the Smartech SDK's logger (no registry serves it): writes to the Android log.
 * Java callers go through INSTANCE, Kotlin callers call the methods on the class.
 */
public final class SMTLogger {
    public static final SMTLogger INSTANCE = new SMTLogger();

    public static void printStackTrace(Throwable throwable) {
        Log.e("SMTLogger", throwable.toString(), throwable);
    }

    public static void internal(String tag, String message) {
        Log.i(tag, message);
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }
}
