package com.pritanor.android;

import android.app.Application;
import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Smartech marketing SDK (no registry serves it). Nothing is sent anywhere: the
 * calls record the user identity and the tracked events, which callers and tests can read.
 */
public class Smartech {
    private static Smartech instance;

    public boolean initialized;
    public boolean installUpdateTracked;
    /** The identity given to login(), null before it and after logoutAndClearUserIdentity(). */
    public String userIdentity;
    /** Tracked events in order: name and payload (null for events sent without one). */
    public final List<Map.Entry<String, HashMap<String, Object>>> events = new ArrayList<>();

    public static synchronized Smartech getInstance(WeakReference<Context> context) {
        if (instance == null) instance = new Smartech();
        return instance;
    }

    /**
     * Only sets a flag, while the SDK starts its tracking here.
     */
    public void initializeSdk(Application application) {
        initialized = true;
    }

    public void trackAppInstallUpdateBySmartech() {
        installUpdateTracked = true;
    }

    public void login(String identity) {
        userIdentity = identity;
    }

    /**
     * The argument is ignored and the identity is always cleared, while the SDK keeps it when the
     * argument is false.
     */
    public void logoutAndClearUserIdentity(boolean clearUserIdentity) {
        userIdentity = null;
    }

    public void trackEvent(String eventName) {
        trackEvent(eventName, null);
    }

    public void trackEvent(String eventName, HashMap<String, Object> payload) {
        events.add(new AbstractMap.SimpleEntry<>(eventName, payload));
    }
}
