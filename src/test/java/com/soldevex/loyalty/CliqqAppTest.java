/*
 * Feeds three actions to the newest listener registered on EvdezoTracker and counts what the
 * Smartech instance records. The test therefore depends on the app's start-up having registered
 * its listener last.
 */
package com.soldevex.loyalty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pritanor.android.Smartech;

import io.evdezo.ujmtracker.EvdezoTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/** The application's start-up: Smartech set up, and only the two nudge events passed on to it. */
@RunWith(RobolectricTestRunner.class)
public class CliqqAppTest {

    @Test
    public void onlyNudgeEventsReachSmartech() {
        Smartech smartech = Smartech.getInstance(new WeakReference<>(RuntimeEnvironment.getApplication()));
        assertTrue(smartech.initialized);
        // Drops any events start-up already recorded, so the counts below see only the three
        // actions sent here.
        smartech.events.clear();
        HashMap<String, Object> data = new HashMap<>();
        for (String action : new String[]{"evdezo_nudge_show_event", "evdezo_nudge_event", "evdezo_other_event"}) {
            // Uses the most recently added listener. The assertions hold only if that listener is
            // the one start-up registered.
            EvdezoTracker.listeners.get(EvdezoTracker.listeners.size() - 1).onEvent(action, data);
        }
        // Two of the three pass: evdezo_other_event must be dropped, and the two kept must stay in
        // the order they were sent.
        assertEquals(2, smartech.events.size());
        assertEquals("evdezo_nudge_show_event", smartech.events.get(0).getKey());
        assertEquals("evdezo_nudge_event", smartech.events.get(1).getKey());
    }
}
