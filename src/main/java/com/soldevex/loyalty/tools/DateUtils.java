/*
 * Keeps every app date pattern in one place and sends each conversion through formatter, print and
 * parse, which differ only in pattern and time zone. A fresh SimpleDateFormat is made per call,
 * since that class holds parsing state and can't be shared across threads. Server values use UTC;
 * birthdays and display strings use the device's zone.
 */
package com.soldevex.loyalty.tools;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formats of the app. The server writes and reads "yyyy-MM-dd HH:mm:ss" and
 * "yyyy-MM-dd'T'HH:mm:ss'Z'", both in UTC; dateToString and stringToDate are each other's inverse
 * (to the second), so a value stored with one reads back with the other. Null in gives null out.
 */
public class DateUtils {

    private static final String SERVER_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String ISO_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final String BIRTHDAY_FORMAT = "yyyy-MM-dd";
    private static final String GENERAL_FORMAT = "MMM dd, yyyy";
    private static final String DETAILS_FORMAT = "MMM dd, yyyy h:mm a";

    private static SimpleDateFormat formatter(String pattern, TimeZone timeZone) {
        // Locale.ENGLISH keeps month names and AM/PM in English whatever the device's language.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setTimeZone(timeZone);
        // Strict parsing rejects out-of-range fields: "2024-13-01 00:00:00" gives null instead of
        // rolling into the next year.
        format.setLenient(false);
        return format;
    }

    private static String print(String pattern, TimeZone timeZone, Date date) {
        return date == null ? null : formatter(pattern, timeZone).format(date);
    }

    private static Date parse(String pattern, TimeZone timeZone, String text) {
        if (text == null) return null;
        try {
            // The text is trimmed, and parse(String) stops at the end of the pattern, so any text
            // after it is ignored; a mismatch at the start throws and gives null.
            return formatter(pattern, timeZone).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date now() {
        return new Date();
    }

    /** "yyyy-MM-dd HH:mm:ss" in UTC, e.g. "2024-01-05 07:30:00". */
    public static String dateToString(Date date) {
        return print(SERVER_FORMAT, TimeZone.getTimeZone("UTC"), date);
    }

    public static Date stringToDate(String date) {
        return parse(SERVER_FORMAT, TimeZone.getTimeZone("UTC"), date);
    }

    /** "yyyy-MM-dd'T'HH:mm:ss'Z'" in UTC, e.g. "2024-01-05T07:30:00Z". */
    public static String dateToStringUTC(Date date) {
        return print(ISO_FORMAT, TimeZone.getTimeZone("UTC"), date);
    }

    /**
     * Reads an ISO time "yyyy-MM-ddTHH:mm:ss" as GMT whatever follows the seconds ("Z", ".000Z"
     * or an offset is not applied).
     */
    public static Date toDateTZbutGMT(String date) {
        return parse("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"), date);
    }

    /**
     * A stored "since" value (dateToString) in the form the server's "since" parameter takes;
     * anything else is passed through.
     */
    public static String format(String date) {
        Date parsed = stringToDate(date);
        // A stored value parses and comes out as ISO: "2024-01-05 07:30:00" gives
        // "2024-01-05T07:30:00Z". An ISO value hits the 'T' where a space is expected, fails and
        // is returned as is.
        return parsed == null ? date : dateToStringUTC(parsed);
    }

    /** The birthday as typed and shown in the profile: "yyyy-MM-dd", device time zone. */
    public static Date birthdayToDate(String birthday) {
        // Using the device zone on both sides keeps the typed date unchanged however far that zone
        // is from UTC.
        return parse(BIRTHDAY_FORMAT, TimeZone.getDefault(), birthday);
    }

    public static String birthdayToString(Date birthday) {
        return print(BIRTHDAY_FORMAT, TimeZone.getDefault(), birthday);
    }

    /** e.g. "Jan 05, 2024", device time zone. */
    public static String displayGeneralDate(Date date) {
        return print(GENERAL_FORMAT, TimeZone.getDefault(), date);
    }

    public static String displayGeneralDateUTC(Date date) {
        // UTC can give another day than the device's zone: 23:30 UTC on Jan 5 is Jan 6 in UTC+8.
        return print(GENERAL_FORMAT, TimeZone.getTimeZone("UTC"), date);
    }

    /** e.g. "Jan 05, 2024 3:30 PM", device time zone. */
    public static String displayDetailsDate(Date date) {
        return print(DETAILS_FORMAT, TimeZone.getDefault(), date);
    }

    /** The "datetime" of analytics events and profile dates: "yyyy-MM-dd HH:mm:ss", device time zone. */
    public static String smtDateTimeFormat(Date date) {
        // The server pattern in the device zone, so stringToDate reads it back unchanged only when
        // the device is on UTC.
        return print(SERVER_FORMAT, TimeZone.getDefault(), date);
    }
}
