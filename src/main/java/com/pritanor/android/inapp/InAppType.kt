/*
 * Numbers each in-app layout, from sticky header (1) to full screen (5).
 */
package com.pritanor.android.inapp

enum class InAppType(val value:Int) {
    STICKY_HEADER(1),
    STICKY_FOOTER(2),
    INTERSTITIAL(3),
    HALF_INTERSTIAL(4),
    FULL_SCREEN(5)
}
