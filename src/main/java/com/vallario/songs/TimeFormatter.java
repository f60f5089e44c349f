package com.vallario.songs;

import java.util.Locale;

public class TimeFormatter {

    /** Milliseconds as m:ss, or h:mm:ss from an hour on. */
    public static String format(long millis) {
        // Negative times show as 0:00, and leftover milliseconds are dropped: 65,999 ms gives 1:05
        // and 3,725,000 ms gives 1:02:05.
        long seconds = Math.max(millis, 0) / 1000;
        long hours = seconds / 3600;
        // Locale.US keeps the digits ASCII whatever the device's language.
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
