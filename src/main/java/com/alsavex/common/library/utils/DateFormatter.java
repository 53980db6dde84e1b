/*
 * Formats a millisecond timestamp in the device's default locale as the full month name, the day
 * and a four-digit year. If formatting fails, it logs the error and returns an empty string.
 */
package com.alsavex.common.library.utils;

import com.alsavex.common.library.Logger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    private static final String TAG = DateFormatter.class.getSimpleName();

    public static String formatDate(long timestamp){
        String FORMAT = "MMMM d, yyyy";
        Date date;
        SimpleDateFormat formatter;
        try {
            date = new Date(timestamp);

            formatter = new SimpleDateFormat(FORMAT, Locale.getDefault());

            return formatter.format(date);
        } catch (Exception e) {
            Logger.logError(TAG, e.getMessage());
        }

        // Reached only when building or running the formatter threw.
        return "";

    }
}
