package com.soldevex.loyalty.screens.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The comparison the home tab's app-version check rests on. */
@RunWith(RobolectricTestRunner.class)
public class VersionUtilsTest {

    @Test
    public void comparesPartByPartAsNumbers() {
        VersionUtils app = new VersionUtils("60.0.0.06");
        assertTrue(new VersionUtils("60.0.0.10").compareTo(app) > 0);
        assertTrue(new VersionUtils("60.0.0.6").equals(app));
        assertTrue(new VersionUtils("59.9").compareTo(app) < 0);
        assertEquals(0, new VersionUtils("1.2").compareTo(new VersionUtils("1.2.0")));
        assertTrue(new VersionUtils("1.10").compareTo(new VersionUtils("1.9")) > 0);
    }
}
