/*
 * Sends screen views and named events with their parameters to Firebase Analytics.
 */
package com.soldevex.loyalty.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.soldevex.loyalty.tools.cache.CacheManager;

public class LogUtils {

    public static void logFirebaseScreen(Activity activity, String screen) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        mFirebaseAnalytics.setCurrentScreen(activity, screen, null);
    }

    public static void logFirebaseEvents(Context context, String eventName, Bundle bundle) {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Set before every event, so each logged event carries the cached mobile number as the
        // "user" property.
        mFirebaseAnalytics.setUserProperty("user", CacheManager.getMobileNumber());
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

}
