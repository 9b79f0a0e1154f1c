package com.google.android.gms.gcm;

import android.content.Context;

/**
 * Stand-in for GoogleCloudMessaging (play-services-gcm is not served); the app only gets the
 * instance and lets it go.
 */
public class GoogleCloudMessaging {
    private static GoogleCloudMessaging instance;

    /**
     * Lacks the real class's register and send.
     */
    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) instance = new GoogleCloudMessaging();
        return instance;
    }
}
