package com.elnotra.cvr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads and writes the ISO-8601 timestamps of the cloud, in UTC: "2026-12-17T07:15:28Z". The
 * motion events' dates are read with parse; the playlist's start is written with format.
 */
public class TimestampParser {

    private static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Parses a timestamp into a UTC calendar; throws IllegalArgumentException for any other form.
     */
    public static Calendar parse(String timestamp) {
        try {
            Calendar calendar = new GregorianCalendar(UTC);
            calendar.setTime(format().parse(timestamp));
            return calendar;
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not an ISO-8601 UTC timestamp: " + timestamp, e);
        }
    }

    /**
     * Formats epoch milliseconds, to the whole second below.
     */
    public static String format(long millis) {
        return format().format(millis);
    }

    // SimpleDateFormat is not thread-safe, so each call gets its own.
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(PATTERN, Locale.US);
        format.setTimeZone(UTC);
        format.setLenient(false);
        return format;
    }
}
