package ch.lordaro.mtel.selfcare.util;

import java.util.Locale;

/**
 * Text formatting of durations and response times.
 */
public class BasicParsing {

    /**
     * Milliseconds as "[Nd ][Nh ]Nm Ns", e.g. 185700 gives "3m 5s". Negative values (an unknown
     * player duration) give "0m 0s"; values beyond the int range are capped.
     */
    public static String parseMilliseconds(long ms) {
        // Example: -1 becomes 0, and 3000000000 becomes Integer.MAX_VALUE.
        int value = (int) Math.max(0, Math.min(ms, Integer.MAX_VALUE));
        return new ConvertIntToStringTime(value).returnTimeInString();
    }

    /** Time elapsed since startTimeMillis, as "seconds.millis s" (for log lines). */
    public static String getResponseTimeForStartTime(long startTimeMillis) {
        long elapsed = System.currentTimeMillis() - startTimeMillis;
        // Locale.US keeps the "." separator whatever the default locale is. A negative elapsed of
        // -1250 gives "-1.250 s".
        return String.format(Locale.US, "%d.%03d s", elapsed / 1000, Math.abs(elapsed % 1000));
    }
}
