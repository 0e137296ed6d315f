/*
 * Static helpers that turn Unix times in seconds into display strings with fixed patterns, format
 * second counts as clock-style durations, and test whether a millisecond time is today or later.
 * The formatters are shared static instances. Most use a UK locale, so month and day names come
 * out in English, while the promo date follows the device locale.
 */
package co.evrato.mercury.tools;

import android.text.format.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DateTimeTools {

    private static final SimpleDateFormat dayMonthFormat = new SimpleDateFormat("dd MMM", Locale.UK);
    private static final SimpleDateFormat dayMonthDotFormat = new SimpleDateFormat("dd. MMM", Locale.UK);
    private static final SimpleDateFormat promoDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private static final SimpleDateFormat debugDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
    private static final SimpleDateFormat eventDateFormat = new SimpleDateFormat("d MMMM", Locale.UK);
    private static final SimpleDateFormat performanceDateFormat = new SimpleDateFormat("EEEE, d MMMM yyyy", Locale.UK);


    public static String getFormattedDate(long timestampSeconds) {
        // Seconds are multiplied by 1000 as a long because Date takes milliseconds. For example,
        // 86400 is 00:00 UTC on 2 Jan 1970, printed in the default time zone.
        return dayMonthFormat.format(new Date(1000 * timestampSeconds));
    }

    public static String getFormattedDateXF_DR(long timestampSeconds) {
        return dayMonthDotFormat.format(new Date(1000 * timestampSeconds));
    }

    public static String getDebugFormattedDate(long timestampSeconds) {
        return debugDateFormat.format(new Date(1000 * timestampSeconds));
    }

    public static String getPromoTileDate() {
        return promoDateFormat.format(new Date());
    }

    public static String getEventFormattedDate(long timestampSeconds) {
        return eventDateFormat.format(new Date(1000 * timestampSeconds));
    }

    public static String getPerformanceFormattedDate(long timestampSeconds) {
        return performanceDateFormat.format(new Date(1000 * timestampSeconds));
    }

    /**
     * Hours do not wrap at a day: 3725 gives "01:02:05" and 90000 gives "25:00:00".
     */
    public static String convertSecondsToHMmSs(long seconds) {
        long s = seconds % 60;
        long m = (seconds / 60) % 60;
        long h = seconds / (60 * 60);
        return String.format("%02d:%02d:%02d", h, m, s);
    }

    /**
     * Each unit is the total in that unit minus what the next larger unit already holds. For 90061
     * s that gives day 1, hours 25-24=1 and minutes 1501-1500=1, printed as "01 01:01"; the
     * leftover seconds are not printed.
     */
    public static String convertSecondsToDHM(long seconds) {
        int day = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        String timeStr = String.format("%02d %02d:%02d", day, hours, minute);
        return timeStr;
    }

    /**
     * Uses the same split as above but prints hours, minutes and seconds, with whole days taken
     * out of the hours; 3725 gives "01 02:05".
     */
    public static String convertSecondsToHMS(long seconds) {
        int day = (int) TimeUnit.SECONDS.toDays(seconds);
        long hours = TimeUnit.SECONDS.toHours(seconds) - (day * 24);
        long minute = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        long second = TimeUnit.SECONDS.toSeconds(seconds) - (TimeUnit.SECONDS.toMinutes(seconds) * 60);
        String timeStr = String.format("%02d %02d:%02d", hours, minute, second);
        return timeStr;
    }

    /**
     * True for any moment of the current day, including hours already past, and for any later
     * time.
     */
    public static boolean isTodayOrAfter(long dateMilliseconds) {
        return DateUtils.isToday(dateMilliseconds) || dateMilliseconds > System.currentTimeMillis();
    }
}
