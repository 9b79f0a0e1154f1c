package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Analytics (play-services-analytics: its classes are not served). Nothing is
 * sent: newTracker hands out a Tracker that keeps the configuration it was made from.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * Never parsed here, while Google Analytics reads its tracking settings from this XML.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
