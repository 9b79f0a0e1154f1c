/*
 * Holds app-wide feature flags as public static, non-final Booleans, so any code can change them
 * at runtime and every later reader in the same process sees the new value.
 */
package com.soldevex.loyalty.Constants;

public class StringConstants {


    public static class Values {

        public static Boolean isActivePointsToPeso = false;
        public static Boolean isActivePointsToPesoForRewardsCatalog = true;
        public static Boolean isActiveStampsToPesoForRewardsCatalog = true;
        public static Boolean isActiveBrowseShop = true;
        public static Boolean isActiveBrightness = true;
        public static Boolean isActiveTappableLogo = true;
        public static Boolean somePermissionsForeverDenied = false;

    }
}
