/*
 * Checks the three time formats the app moves between: the server's ISO UTC text, the stored
 * "2024-01-05 15:30:00" text, and the URL-encoded since parameter built from a cached time.
 */
package com.soldevex.loyalty.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.soldevex.loyalty.tools.cache.CacheManager;
import com.soldevex.loyalty.tools.httprequest.query.Query;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    /**
     * 1704412800 s is 2024-01-05 00:00 UTC, and adding 15.5 h (55800 s) gives 1704468600 s, kept
     * here in milliseconds.
     */
    private static final long JAN_5_2024_1530_UTC = 1704468600000L;

    @Test
    public void readsTheServersIsoTimesAsGmt() {
        // as the voucher screens rebuild "20240105153000", and as list-vouchers sends it
        assertEquals(JAN_5_2024_1530_UTC, DateUtils.toDateTZbutGMT("2024-01-05T15:30:00Z").getTime());
        assertEquals(JAN_5_2024_1530_UTC, DateUtils.toDateTZbutGMT("2024-01-05T15:30:00.000Z").getTime());
        // A space instead of T and no zone letter give null, not an exception.
        assertNull(DateUtils.toDateTZbutGMT("2024-01-05 15:30:00"));
    }

    @Test
    public void storedTimesReadBackToTheSecond() {
        // LoginActivity's last_verif_code, the wallet token expiries, the cached server time
        Date now = DateUtils.now();
        Date back = DateUtils.stringToDate(DateUtils.dateToString(now));
        // Compared in whole seconds because the stored text keeps no milliseconds.
        assertEquals(now.getTime() / 1000, back.getTime() / 1000);
        assertEquals("2024-01-05 15:30:00", DateUtils.dateToString(new Date(JAN_5_2024_1530_UTC)));
        assertNull(DateUtils.dateToString(null));
    }

    @Test
    public void sinceParameterIsTheLastRequestInServerForm() {
        // as JsonArrayRequest asks for what changed since its last request
        CacheManager.Initialize(RuntimeEnvironment.getApplication());
        CacheManager.put("my_rewards", "2024-01-05 15:30:00");
        // The stored time comes back in ISO form, and Query encodes each colon as %3A.
        assertEquals("since=2024-01-05T15%3A30%3A00Z", Query.date("since", CacheManager.since("my_rewards")).toString());
    }
}
