package com.mivorio.dev137436.app216071;

import java.util.Locale;

/**
 * Formats a playback position as the stations show it.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * A position in milliseconds as "m:ss" (minutes not capped, seconds truncated). Callers show
     * an unknown position (-1) as "0:00" themselves.
     */
    public static String format(int millis) {
        // Division truncates: 61999 ms gives "1:01", and 3600000 ms gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
