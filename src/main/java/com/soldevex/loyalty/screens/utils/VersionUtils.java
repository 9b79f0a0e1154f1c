package com.soldevex.loyalty.screens.utils;

import android.util.Log;

/**
 * Compares dotted numeric versions part by part. Missing trailing parts count as 0, so "1.2"
 * equals "1.2.0", and "1.10" is greater than "1.9".
 */
public class VersionUtils implements Comparable<VersionUtils> {

    private final String version;

    public VersionUtils(String version) {
        try {
            if (version == null)
                throw new IllegalArgumentException("Version can not be null");
            if (!version.matches("[0-9]+(\\.[0-9]+){0,2}") && !version.matches("[0-9]+(\\.[0-9]+){0,2}(\\.[0-9]+){0,2}"))
                throw new IllegalArgumentException("Invalid version format. A normal version number MUST take the form X.Y.Z where X, Y, and Z are non-negative integers, \" +\n" +
                        "                                \"and MUST NOT contain leading zeroes. X is the major version, Y is the minor version, and Z is the patch version. \" +\n" +
                        "                                \"Each element MUST increase numerically. For instance: 1.9.0 -> 1.10.0 -> 1.11.0.\"");
        } catch (IllegalArgumentException ex) {
            // A format error is only logged. "0" is stored, which compares as the lowest version.
            version = "0";
            if (ex.getMessage() != null)
                Log.i("VersionUtils", ex.getMessage());
        } catch (Exception e) {
            // Any other failure stores "0", which compares as the lowest version.
            version = "0";
            Log.e("VersionUtils", e.toString(), e);
        }
        this.version = version;
    }

    private String get() {
        return this.version;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so "2" equals "2.0.0".
        return this == o || o != null && this.getClass() == o.getClass() && this.compareTo((VersionUtils) o) == 0;
    }

    @Override
    public int compareTo(VersionUtils that) {

        int compared;

        // A null argument always ranks below this version.
        if (that == null) return 1;

        // splits the "1.0.0.4" to [1,0,0,4]
        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");

        // Find the larger number of parts
        int length = Math.max(thisParts.length, thatParts.length);

        // Returns at the first differing part. For example, with "1.2.3" against "1.3", the second
        // part gives 2 < 3, so the result is -1.
        for (int i = 0; i < length; i++) {
            //Reads first object
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            //Reads second object
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;

            // If first is less than second object; means first object is older
            if (thisPart < thatPart) {
                // "this" older
                compared = -1;
                return compared;
            }
            // If first is greater than second object; means first object is newer
            if (thisPart > thatPart) {
                // "this" newer
                compared = 1;
                return compared;
            }
        }
        compared = 0;
        return compared;
    }
}
