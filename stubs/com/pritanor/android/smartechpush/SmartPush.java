package com.pritanor.android.smartechpush;

import android.content.Context;

import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Smartech push SDK (no registry serves it). A message counts as one of its own
 * when its data carries a Smartech payload; the push token and any payload handed over are
 * recorded, and no notification is shown.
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

    /**
     * Only kept in memory, while the SDK also registers the token with Smartech.
     */
    public void setDevicePushToken(String token) {
        devicePushToken = token;
    }

    /**
     * True when the message data holds "smtPayload", the key under which the SDK's deep-link
     * handler (SMTDeepLinkHandler) hands a notification's payload on.
     */
    public boolean isNotificationFromSmartech(JSONObject payload) {
        return payload != null && payload.has("smtPayload");
    }

    public void handlePushNotification(String payload) {
        handledPayloads.add(payload);
    }
}
