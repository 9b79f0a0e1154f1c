package io.evdezo.ujmtracker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Evdezo SDK's tracker (no registry serves it): keeps the registered listeners.
 * No nudge is ever shown here, so nothing calls them but a test.
 */
public class EvdezoTracker {
    public static final List<EvdezoInternalEventsListener> listeners = new ArrayList<>();

    public static void registerListener(EvdezoInternalEventsListener listener) {
        listeners.add(listener);
    }
}
