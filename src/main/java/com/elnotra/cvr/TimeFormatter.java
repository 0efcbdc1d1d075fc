package com.elnotra.cvr;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static formatter shared by the whole view. configure must run before formatDate or formatRange,
 * since their formats stay null until then.
 */
public class TimeFormatter {

    // Preset intervals, in hours.
    public final static int[] presetHours = new int[] { 1, 6, 12, 24 };

    // Maximum age in milliseconds.
    public static long maxAgeMillis = 864000000L;

    // Translation strings by key.
    private static HashMap<String, String> strings = new HashMap<>();

    /**
     * Reused by formatTime for every call; configure moves it to the displayed zone.
     */
    private static final Calendar calendar = GregorianCalendar.getInstance();

    private static final SimpleDateFormat clockFormat = new SimpleDateFormat("h:mm aa");
    private static SimpleDateFormat rangeFormat;
    private static SimpleDateFormat dateFormat;
    private static SimpleDateFormat weekdayFormat; // Only needed if pattern contains 'E'
    private static SimpleDateFormat dayFormat; // Only needed if range pattern contains 'd'
    private static TimeZone timeZone;
    private static boolean hasWeekdayPattern = false;

    /**
     * Format a given time. If hour, minute and second are all 0, formats as date. If time is noon,
     * formats as the translated "noon", otherwise formats as short time.
     */
    public static String formatTime(long time) {
        calendar.setTimeInMillis(time);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        // Exact midnight is shown as a date label rather than as "12:00 am".
        if (hour == 0 && minute == 0 && second == 0) {
            return formatDate(time);
        }
        if (hour == 12 && minute == 0 && second == 0) {
            return translate("noon");
        }
        return clockFormat.format(time).toLowerCase();
    }

    /**
     * Formats a range. For the same month the days merge, e.g. "Mar 3-5". For different months the
     * two dates are joined, e.g. "Mar 30 - Apr 2". Requires the range pattern to contain 'd',
     * because dayFormat is only created then.
     */
    public static String formatRange(long start, long end) {
        // Months are compared in the configured zone, the one the dates are formatted in.
        Calendar cal = GregorianCalendar.getInstance(timeZone);
        cal.setTimeInMillis(start);
        String result = rangeFormat.format(start);
        String startDay = dayFormat.format(start);
        if (start != end) {
            int startMonth = cal.get(Calendar.MONTH);
            cal.setTimeInMillis(end);
            int endMonth = cal.get(Calendar.MONTH);
            String endDay = dayFormat.format(end);
            if (startMonth == endMonth) {
                result = result.replace("dim", startDay+"-"+endDay);
            } else {
                result = result.replace("dim", startDay)+" - "+rangeFormat.format(end).replace("dim", endDay);
            }
        } else {
            result = result.replace("dim", startDay);
        }
        return result;
    }

    public static String formatDate(long time) {
        String result = dateFormat.format(time);
        // "Today" means the same formatted date in the configured zone. Only the weekday text is
        // swapped out, so the rest of the date stays.
        if (result.equals(dateFormat.format(System.currentTimeMillis())) && hasWeekdayPattern) {
            return result.replace(weekdayFormat.format(time), translate("today"));
        }
        return result;
    }

    public static void configure(int gmtOffset, String datePattern, String rangePattern) {
        // The zone must be set first, because the pattern setters copy it into the formats they
        // create.
        setTimeZoneOffset(gmtOffset);
        setDatePattern(datePattern);
        setRangePattern(rangePattern);
        clockFormat.setTimeZone(timeZone);
        rangeFormat.setTimeZone(timeZone);
        calendar.setTimeZone(timeZone); // Needs to be in user's displayed timezone.
    }

    private static void setTimeZoneOffset(int offset) {
        // Offset is in minutes, e.g. 330 gives "GMT+0530".
        String timeZone = "GMT" + (offset < 0 ? "-" : "+");
        offset = Math.abs(offset);
        int h = offset / 60;
        int m = offset % 60;
        timeZone += String.format("%02d", h);
        timeZone += String.format("%02d", m);
        TimeFormatter.timeZone = TimeZone.getTimeZone(timeZone);
    }

    private static void setDatePattern(String pattern) {
        dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(timeZone);
        // The weekday part is replaced with "today" when formatting the current date.
        if (pattern.indexOf('E') > -1) {
            // Takes the span from the first 'E' to the last, e.g. "EEE, MMM d" gives "EEE".
            String p = pattern.substring(pattern.indexOf('E'), pattern.lastIndexOf('E') + 1);
            weekdayFormat = new SimpleDateFormat(p);
            weekdayFormat.setTimeZone(timeZone);
            hasWeekdayPattern = true;
        }
    }

    private static void setRangePattern(String pattern) {
        // The day part of the range pattern is formatted separately and inserted later, so that
        // start and end days can be shown in a single date.
        if (pattern.indexOf('d') > -1) {
            // E.g. "MMM d, yyyy" gives a day pattern of "d" and a range pattern of "MMM 'dim',
            // yyyy", so rangeFormat prints the literal "dim".
            String dayPattern = pattern.substring(pattern.indexOf('d'), pattern.lastIndexOf('d') + 1);
            dayFormat = new SimpleDateFormat(dayPattern);
            dayFormat.setTimeZone(timeZone);
            pattern = pattern.replace(dayPattern, "'dim'"); // Replace with an unusual placeholder.
        }
        rangeFormat = new SimpleDateFormat(pattern);
        rangeFormat.setTimeZone(timeZone);
    }

    /**
     * Set the maximum age. Given in days.
     */
    public static void setMaxAgeDays(int days) {
        // Uses long arithmetic to avoid int overflow. 10 days gives 864000000, the default.
        maxAgeMillis = days * 24L * 3600 * 1000;
    }

    public static TimeZone getTimeZone() {
        return timeZone;
    }

    public static void loadStrings(JSONObject translations) {
        try {
            // On a JSON error, keys copied before the failure are kept and the rest are skipped.
            Iterator<String> keys = translations.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                strings.put(key, translations.getString(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static String translate(String key) {
        // An unknown key returns a visible marker containing the key, never null.
        return (strings.containsKey(key)) ? strings.get(key) : "* Locale '"+key+"' set *";
    }
}
