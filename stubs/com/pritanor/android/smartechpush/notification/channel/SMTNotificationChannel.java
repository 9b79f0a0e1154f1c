package com.pritanor.android.smartechpush.notification.channel;

/**
 * Stand-in for the Smartech push SDK's notification channel and its Builder (no registry serves
 * it). The app only declares a Builder field, so neither has members.
 */
public class SMTNotificationChannel {

    public static class Builder {
    }
}
