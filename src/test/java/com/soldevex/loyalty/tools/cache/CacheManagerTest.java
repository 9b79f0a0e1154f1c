/*
 * Fills the cache with a login session, two profile pictures, wallet tokens and a PIN retry count,
 * then checks what reset and resetWalletCache each remove.
 */
package com.soldevex.loyalty.tools.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** What logout, "reset cache" and the wallet logout rest on. */
@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Before
    public void setUp() {
        // Initialize must run before any setter, because each test starts from a fresh Robolectric
        // application.
        CacheManager.Initialize(RuntimeEnvironment.getApplication());
        CacheManager.setMobileNumber("639171234567");
        CacheManager.setAccessToken("token");
        CacheManager.setProfilePicture("639171234567", "/a.jpg");
        CacheManager.setProfilePicture("639181234567", "/b.jpg");
        CacheManager.setWalletRopcToken("ropc");
        CacheManager.setWalletAccessToken("wallet");
        CacheManager.put("offline_pin_retry_count", "2");
    }

    @Test
    public void resetClearsAllAfterTheProfilesWithPicturesAreListed() {
        // Only numbers that were given a picture are listed, and sorting removes any dependence on
        // the order getAllProfiles returns.
        String[] profiles = CacheManager.getAllProfiles();
        Arrays.sort(profiles);
        assertArrayEquals(new String[]{"639171234567", "639181234567"}, profiles);

        CacheManager.reset();
        assertNull(CacheManager.getMobileNumber());
        // After reset the profile list is null, not an empty array.
        assertNull(CacheManager.getAllProfiles());
    }

    @Test
    public void walletLogoutDropsTheWalletSessionOnly() {
        CacheManager.resetWalletCache();
        assertNull(CacheManager.getWalletRopcToken());
        assertNull(CacheManager.getWalletAccessToken());
        // The offline PIN retry count goes with the wallet session, while the login, token and
        // pictures checked below stay.
        assertNull(CacheManager.get("offline_pin_retry_count"));
        assertEquals("639171234567", CacheManager.getMobileNumber());
        assertEquals("token", CacheManager.getAccessToken());
        assertEquals("/b.jpg", CacheManager.getProfilePicture("639181234567"));
    }
}
