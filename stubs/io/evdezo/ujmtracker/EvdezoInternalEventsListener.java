package io.evdezo.ujmtracker;

import java.util.HashMap;

/**
 * Stand-in for the Evdezo SDK's internal events listener (no registry serves it).
 */
public interface EvdezoInternalEventsListener {
    void onEvent(String action, HashMap map);
}
