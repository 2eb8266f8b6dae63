package com.dalrinor.westlifemp3;

import java.util.Locale;

/**
 * Formats a play position or duration given in milliseconds as "m:ss", or "h:mm:ss" from one hour
 * on; for example 65000 gives "1:05" and 3725000 gives "1:02:05".
 */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    public static String format(long millis) {
        // Division truncates, so 59999 ms gives "0:59". Hours do not wrap: 90000000 ms gives
        // "25:00:00".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
