package com.mivorio.dev230101.app214462;

import java.util.Locale;

public class TimeFormatter {

    /**
     * Formats a position in milliseconds as "m:ss", for example 65000 as "1:05"; a negative
     * position gives "0:00".
     */
    public static String format(int millis) {
        // Anything under 1000 ms gives "0:00". Minutes never wrap into hours, so 3600000 gives
        // "60:00".
        int seconds = millis > 0 ? millis / 1000 : 0;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
