/*
 * Formats millisecond durations as clock strings, and millisecond timestamps as UTC date or time
 * fields chosen by a DatePattern.
 */
package com.alsavex.common.library.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtils {
    public enum DatePattern {
        FULL,
        YEAR,
        MONTH,
        DAY,
        TIME,
        DAY_OF_YEAR
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and drops leftover milliseconds. Each
     * field is zero-padded to two digits, and the hour field appears only from one hour up:
     * 3725000 gives "01:02:05", while 65000 gives "01:05".
     */
    public static String formatDuration(long duration) {
        long seconds = duration / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        minutes %= 60;
        seconds %= 60;

        final StringBuilder builder = new StringBuilder();

        if (hours > 0) {
            if (hours < 10) {
                builder.append('0');
            }
            builder.append(hours);
            builder.append(':');
        }

        if (minutes < 10) {
            builder.append('0');
        }
        builder.append(minutes);
        builder.append(':');

        if (seconds < 10) {
            builder.append('0');
        }
        builder.append(seconds);

        return builder.toString();
    }

    public static String formatDate(long millis, DatePattern pattern) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        switch (pattern) {
            case FULL: df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); break;
            case YEAR: df = new SimpleDateFormat("yyyy"); break;
            case MONTH: df = new SimpleDateFormat("MM"); break;
            case DAY: df = new SimpleDateFormat("dd"); break;
            case TIME: df = new SimpleDateFormat("HH:mm:ss"); break;
            case DAY_OF_YEAR: df = new SimpleDateFormat("MMdd"); break;
        }
        // Formatting in UTC makes the result independent of the device time zone. DAY_OF_YEAR
        // yields month and day digits together, such as "0307" for the 7th of March.
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        return df.format(new Date(millis));
    }
}
