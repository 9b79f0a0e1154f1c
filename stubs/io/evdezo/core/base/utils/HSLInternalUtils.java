package io.evdezo.core.base.utils;

import android.content.Context;

/**
 * Stand-in for the Evdezo SDK's internal utilities (no registry serves it): keeps the time the app
 * last went to the background.
 */
public final class HSLInternalUtils {
    public static long lastBackgroundTs;

    public static void setLastBackgroundTs(Context context) {
        lastBackgroundTs = System.currentTimeMillis();
    }
}
