package com.bellatix.maherzainmp3.maherzainsongs.albummaherzain;

import java.util.Locale;

/** Track times as the player shows them: m:ss, or h:mm:ss from an hour on. */
public final class TimeFormatter {
    private TimeFormatter() {
    }

    /** The time of the given milliseconds; negative times show as 0:00. */
    public static String format(final int millis) {
        // Cut down to whole seconds: 59999 ms shows as 0:59. Locale.US keeps the digits ASCII.
        final int seconds = Math.max(millis, 0) / 1000;
        final int hours = seconds / 3600;
        if (hours > 0) {
            // Minutes wrap at 60 once hours show: 3725000 ms gives 1:02:05.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
