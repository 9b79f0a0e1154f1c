/*
 * Maps corner codes 1 to 4 to their names; any other number returns the four-letter string "null",
 * not a null reference.
 */
package io.evdezo.view;

public final class PositionNames {

        public static String toPositionName(int position) {
            if (position == 1) {
                return "TOP_LEFT";
            }
            if (position == 2) {
                return "TOP_RIGHT";
            }
            if (position == 3) {
                return "BOTTOM_LEFT";
            }
            if (position == 4) {
                return "BOTTOM_RIGHT";
            }
            return "null";
        }
}
