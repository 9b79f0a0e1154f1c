package com.pritanor.android.smartechpush;

import android.content.Context;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Smartech push SDK (no registry serves it). No Smartech server sends pushes
 * here, so no message counts as one of its own and the app's own notification path runs; the push
 * token and any payload handed over are recorded.
 */
public class SmartPush {
    private static SmartPush instance;

    public String devicePushToken;
    public final List<String> handledPayloads = new ArrayList<>();

    public static synchronized SmartPush getInstance(WeakReference<Context> context) {
        if (instance == null) instance = new SmartPush();
        return instance;
    }

    /** The token arrives through setDevicePushToken when Firebase hands one to the app. */
    public void fetchAlreadyGeneratedTokenFromFCM() {
    }

    public void setDevicePushToken(String token) {
        devicePushToken = token;
    }

    public boolean isNotificationFromSmartech(JSONObject payload) {
        return false;
    }

    public void handlePushNotification(String payload) {
        handledPayloads.add(payload);
    }
}
