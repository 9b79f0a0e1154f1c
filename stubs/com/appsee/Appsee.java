package com.appsee;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Appsee session-recording SDK (no registry serves it): nothing is recorded but
 * the names of the events the app adds.
 */
public class Appsee {
    public static final List<String> events = new ArrayList<>();

    public static void addEvent(String eventName) {
        // Appsee would attach the event to the recorded session.
        events.add(eventName);
    }
}
