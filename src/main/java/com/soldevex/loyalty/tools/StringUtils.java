/*
 * Text helpers for the screens: HTML from the server turned into styled text through HtmlCompat,
 * and shaping for names, dialog messages, typed amounts and tracking numbers. Each helper works
 * only on its input and holds no state.
 */
package com.soldevex.loyalty.tools;

import android.text.Spanned;

import androidx.core.text.HtmlCompat;

public class StringUtils {

    /**
     * The server's rich text as styled text; null reads as empty.
     */
    public static Spanned fromHtml(String html) {
        return fromHtml(html, null);
    }

    public static Spanned fromHtml(String html, TagHandler tagHandler) {
        // FROM_HTML_MODE_LEGACY separates block elements with blank lines; the tag handler, when
        // given, receives tags the parser does not handle itself.
        return HtmlCompat.fromHtml(html == null ? "" : html, HtmlCompat.FROM_HTML_MODE_LEGACY, null, tagHandler);
    }

    /**
     * First letter upper case, the rest lower case: "POINTS" gives "Points".
     */
    public static String capitalize(String text) {
        // Null and empty come back as they are; case changes use the device's default locale.
        if (text == null || text.isEmpty()) return text;
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * Dialog text as a sentence: trimmed, first letter upper case, ending in a full stop unless it
     * already ends in a punctuation mark.
     */
    public static String sentence(String text) {
        if (text == null) return null;
        text = text.trim();
        if (text.isEmpty()) return text;
        // Only the first letter changes, and unlike capitalize the rest keeps its case: "  invalid
        // PIN " gives "Invalid PIN.".
        text = text.substring(0, 1).toUpperCase() + text.substring(1);
        // The match covers the whole string, so only the last character decides: "Done!" stays,
        // "Done" becomes "Done.".
        return text.matches(".*[.!?]$") ? text : text + ".";
    }

    /**
     * Groups the whole part of a typed amount by thousands and keeps its decimal part as typed:
     * "1234567.5" gives "1,234,567.5", "1234." gives "1,234.".
     */
    public static String getDecimalFormattedString(String value) {
        // value must be non-null. Every character of the whole part counts as a digit, so it
        // expects plain digits without commas.
        int dot = value.indexOf('.');
        String whole = dot < 0 ? value : value.substring(0, dot);
        String decimals = dot < 0 ? "" : value.substring(dot);
        StringBuilder grouped = new StringBuilder();
        for (int i = 0; i < whole.length(); i++) {
            // A comma goes before each character whose count of characters left is a multiple of
            // three: for "1234567", before index 1 (6 left) and index 4 (3 left).
            if (i > 0 && (whole.length() - i) % 3 == 0) grouped.append(',');
            grouped.append(whole.charAt(i));
        }
        return grouped + decimals;
    }

    /**
     * The last three characters of a tracking number, its match code; a shorter one is returned
     * whole.
     */
    public static String getLastThree(String text) {
        if (text == null || text.length() <= 3) return text;
        return text.substring(text.length() - 3);
    }

    /**
     * A tracking number with its match code (the last three characters) set off by a hyphen:
     * "TRK0001234" gives "TRK0001-234".
     */
    public static String hypenize(String text) {
        // Three characters or fewer come back unchanged, with no hyphen.
        if (text == null || text.length() <= 3) return text;
        return text.substring(0, text.length() - 3) + "-" + getLastThree(text);
    }
}
