package io.evdezo.units;

import io.evdezo.core.utils.HSLUtils;

/**
 * Stand-in for the Evdezo SDK's dimension parser (no registry serves it): "8px" or "8" is 8
 * pixels, "8dp" is 8 dp in pixels.
 */
public final class Dimensions {
    public static int toPixels(String value) {
        String v = value.trim();
        if (v.endsWith("dp")) return HSLUtils.dpToPx(Integer.parseInt(v.substring(0, v.length() - 2)));
        return Integer.parseInt(v.replace("px", ""));
    }
}
