/*
 * Formats a millisecond duration: 3,725,000 gives "01:02:05", and 360,000,000 (100 hours) widens
 * to "100:00:00".
 */
package com.ss.aris.open.util;

import java.util.Locale;

public class TimeUtil {

    /** ms as "HH:MM:SS"; negative values count as 0. */
    public static String getDurationBreakdown(long ms) {
        long s = Math.max(0L, ms) / 1000L;
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600L, (s % 3600L) / 60L, s % 60L);
    }
}
