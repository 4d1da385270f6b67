package com.privaria.util;

import android.content.Context;
import android.text.format.DateUtils;

/**
 * How the community shows a post's or comment's time.
 */
public class DateShowUtil {

    /**
     * time is a server time in Unix seconds, as text. Within the last day it reads as a relative
     * time ("5 minutes ago"), older ones as a date and time; text that is not a number is shown
     * as it is.
     */
    public static String getTime(String time, Context context) {
        long millis;
        try {
            // Seconds to milliseconds: "1500000000" becomes 1500000000000. Surrounding spaces are
            // allowed.
            millis = Long.parseLong(time.trim()) * 1000L;
        } catch (NumberFormatException e) {
            return time;
        }
        long now = System.currentTimeMillis();
        // A time ahead of the phone's clock gives a negative difference, so it also reads as
        // relative.
        if (now - millis < DateUtils.DAY_IN_MILLIS) {
            // The smallest unit shown is a minute.
            return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString();
        }
        return DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NUMERIC_DATE);
    }
}
