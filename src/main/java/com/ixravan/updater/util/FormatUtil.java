/*
 * Formats byte counts, transfer rates and durations as text for progress and log output; formatBps
 * measures the time elapsed since a start timestamp and passes the resulting rate to formatSize.
 */
package com.ixravan.updater.util;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormatUtil {
    /**
     * Index i stands for 1024 to the power i bytes.
     */
    private static final String[] UNITS = new String[] { "B", "KB", "MB", "GB", "TB", "PB", "EB" };
    private static final Logger log = LoggerFactory.getLogger(FormatUtil.class);

    /**
     * Format size to human readable
     */
    public static String formatSize(final long bytes) {
        // Tries the largest unit first and uses the first unit whose size is strictly below the
        // value, with one decimal and a dot separator, so 1536 gives "1.5 KB". Zero, negative
        // values and values up to 1024 print as whole bytes.
        for (int i = UNITS.length - 1; i > 0; i--) {
            double step = Math.pow(1024, i);
            if (bytes > step) {
                return String.format(Locale.ROOT, "%3.1f %s", bytes / step, UNITS[i]);
            }
        }

        return bytes + " " + UNITS[0];
    }

    /**
     * Format bytes per second
     */
    public static String formatBps(long begin, long count) {
        log.debug("formatBps({}, {})", begin, count);
        long downloadTime = (System.currentTimeMillis() - begin); // millis

        if (downloadTime > 0) {
            // Scaled to seconds before the integer division: 1500 bytes in 1000 ms gives "1500 B".
            long bytesPerSecond = (count * 1000 / downloadTime); // bytes per second
            return formatSize(bytesPerSecond);
        } else {
            return "Inf";
        }
    }

    /**
     * Format millis to elapsed time
     */
    public static String formatMilliSeconds(long time) {
        // Splits the milliseconds into zero-padded hours:minutes:seconds.millis, so 3723004 gives
        // "01:02:03.004". Hours do not wrap at 24; longer durations just make the hour field grow.
        long mseconds = time % 1000;
        time /= 1000;
        long hours = time / 3600;
        time -= hours * 3600;
        long minutes = time / 60;
        time -= minutes * 60;
        long seconds = time;

        return (hours < 10 ? "0" + hours : hours) + ":"
                + (minutes < 10 ? "0" + minutes : minutes) + ":"
                + (seconds < 10 ? "0" + seconds : seconds) + "."
                + (mseconds < 10 ? "00" + mseconds : (mseconds < 100 ? "0" + mseconds : mseconds));
    }
}
