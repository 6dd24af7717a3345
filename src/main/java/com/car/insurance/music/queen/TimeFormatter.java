/*
 * Turns milliseconds into a clock string; negative times count as 0 and leftover milliseconds are
 * dropped.
 */
package com.car.insurance.music.queen;

import java.util.Locale;

/** Formats a playback time for the screens' time labels. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss", or "h:mm:ss" from an hour on; for example 75000 ms gives "1:15". */
    public static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // For 3725000 ms: 3725 s gives 1 hour, 62 % 60 = 2 minutes and 25 seconds, so
            // "1:02:25".
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
