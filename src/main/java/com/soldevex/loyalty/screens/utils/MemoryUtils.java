/*
 * Reports the heap limit in megabytes, and how much more the heap may grow, computed as that limit
 * minus what the runtime has already reserved.
 */
package com.soldevex.loyalty.screens.utils;

public class MemoryUtils {

    public static final float BYTES_IN_MB = 1024 * 1024f;

    public static float megabytesAvailable() {
        float maxMem = Runtime.getRuntime().maxMemory() / BYTES_IN_MB;
        return maxMem;
    }


    public static float megabytesFree() {
        float totalMem = Runtime.getRuntime().totalMemory() / BYTES_IN_MB;
        return megabytesAvailable() - totalMem;
    }
}
