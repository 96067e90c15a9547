/*
 * Formats the current date for log names and message timestamps as text in the device's default
 * locale.
 */
package com.galvavia.zeroone.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getLogDate() {
        // A new formatter is built on each call, so no formatter state is shared between threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        return sdf.format(new Date());
    }

    public static String getShortTimeForMessage(long timeMessage) {
        // The quoted "\n" puts the time on a second line; "hh" with "a" gives a 12-hour clock with
        // an AM/PM marker.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy'\n'hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timeMessage));
    }

    public static String getShortTimeForMessagesThread(long timeMessage) {
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yy hh:mm a", Locale.getDefault());
        return sdf.format(new Date(timeMessage));
    }

    private DateUtils() {
    }
}
