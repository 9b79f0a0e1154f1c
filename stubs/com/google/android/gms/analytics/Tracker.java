package com.google.android.gms.analytics;

/**
 * Stand-in for Google Analytics' Tracker (play-services-analytics: its classes are not served);
 * the app only holds it, so it keeps just the configuration resource it was made from.
 */
public class Tracker {
    /**
     * There is no send(), unlike the real Tracker.
     */
    public final int configResId;

    Tracker(int configResId) {
        this.configResId = configResId;
    }
}
