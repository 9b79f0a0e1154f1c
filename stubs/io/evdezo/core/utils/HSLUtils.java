package io.evdezo.core.utils;

import android.content.res.Resources;

/**
 * Stand-in for the Evdezo SDK's utilities (no registry serves it): dp to pixels by the screen's
 * density.
 */
public final class HSLUtils {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
