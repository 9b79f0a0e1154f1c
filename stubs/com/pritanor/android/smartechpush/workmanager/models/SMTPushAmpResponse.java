package com.pritanor.android.smartechpush.workmanager.models;

import java.util.ArrayList;

/**
 * Stand-in for the Smartech SDK's push-amp response model (no registry serves it): the fields
 * SMTPushAmpParser fills.
 */
public class SMTPushAmpResponse {
    public Integer smtApiTypeID;
    public PushAmpData pushAmpData;

    public static class PushAmpData {
        public Boolean paEnabled;
        public int paInterval;
        public ArrayList<String> notificationString;
        public ArrayList<String> scheduledNotification;
        public ArrayList<String> removeScheduledNotification;
    }
}
