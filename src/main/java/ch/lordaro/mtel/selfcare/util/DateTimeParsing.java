package ch.lordaro.mtel.selfcare.util;

import android.content.Context;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time conversions. Chat times (sent_on) are epoch seconds; call-log dates are stored as
 * text in STORED_FORMAT ("yyyy-MM-dd HH:mm:ss", local time), which getPrettyDateTime2From reads
 * back.
 */
public class DateTimeParsing {

    private static final String DTAG = "DTag";
    private static final String STORED_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** Epoch values above this are taken as milliseconds (1e11 s is the year 5138). */
    private static final long MAX_EPOCH_SECONDS = 99999999999L;

    private Context context;

    public DateTimeParsing() {
    }

    public DateTimeParsing(Context context) {
        this.context = context;
    }

    /**
     * Checks a sent_on value (epoch seconds). Zero or less means "no send time" and gives -1; a
     * value given in milliseconds is converted to seconds.
     */
    public static long validateSentOnDateValue(long sentOnSeconds) {
        // Zero or negative means the server gave no send time; -1 cannot be confused with a real
        // time, since every positive input comes back positive.
        if (sentOnSeconds <= 0) {
            return -1;
        }
        // e.g. 1700000000123 counts as milliseconds and gives 1700000000; the integer division
        // drops the last three digits.
        if (sentOnSeconds > MAX_EPOCH_SECONDS) {
            return sentOnSeconds / 1000;
        }
        return sentOnSeconds;
    }

    /** Epoch milliseconds as "dd.MM.yyyy HH:mm:ss" (local time). */
    public static String getDateFromUnixTime(long epochMillis) {
        // A new formatter on each call, because a SimpleDateFormat instance must not be shared
        // between threads. Locale.US keeps the digits ASCII whatever the device locale is.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.US).format(new Date(epochMillis));
    }

    /**
     * Seconds from the given push timestamp until now. Accepts epoch digits (seconds, or
     * milliseconds when larger than MAX_EPOCH_SECONDS) or STORED_FORMAT text. An unreadable
     * timestamp gives 0, i.e. the push counts as current.
     */
    public long getTimeDiffInSeconds(String timestamp) {
        long now = System.currentTimeMillis();
        long pushMillis = parseTimestampMillis(timestamp);
        if (pushMillis < 0) {
            Log.d(DTAG, "DateTimeParsing: unreadable timestamp: " + timestamp);
            return 0;
        }
        // A timestamp ahead of the device clock gives a negative result. The division truncates
        // toward zero, so 1999 ms gives 1.
        return (now - pushMillis) / 1000;
    }

    /** The current local time in STORED_FORMAT, e.g. "2018-03-01 14:05:09". */
    public String getFormatedCurentDateTime() {
        return new SimpleDateFormat(STORED_FORMAT, Locale.US).format(new Date());
    }

    /** Short label for an epoch-seconds time: "HH:mm" today, "dd.MM. HH:mm" this year, else "dd.MM.yyyy". */
    public String getPrettyDateTimeFrom(long sentOnSeconds) {
        // The input must already be in seconds (see validateSentOnDateValue). A millisecond value
        // multiplied again would land far in the future.
        return prettyLabel(new Date(sentOnSeconds * 1000));
    }

    /** Short label (see getPrettyDateTimeFrom) for a STORED_FORMAT date; other text is returned as it is. */
    public String getPrettyDateTime2From(String storedDate) {
        try {
            // parse reads from the start of the text and ignores anything after a match. It is
            // lenient by default, so out-of-range fields roll over instead of failing.
            return prettyLabel(new SimpleDateFormat(STORED_FORMAT, Locale.US).parse(storedDate));
        } catch (ParseException e) {
            return storedDate;
        }
    }

    private String prettyLabel(Date date) {
        Calendar then = Calendar.getInstance();
        then.setTime(date);
        Calendar now = Calendar.getInstance();
        String pattern;
        // Years are compared first, so the same DAY_OF_YEAR in another year never passes as today.
        if (then.get(Calendar.YEAR) != now.get(Calendar.YEAR)) {
            pattern = "dd.MM.yyyy";
        } else if (then.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)) {
            pattern = "dd.MM. HH:mm";
        } else {
            pattern = "HH:mm";
        }
        // Both calendars and the formatter use the device's default time zone.
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /** Returns epoch milliseconds, or -1 when the text is neither epoch digits nor STORED_FORMAT. */
    private static long parseTimestampMillis(String timestamp) {
        if (timestamp == null) {
            return -1;
        }
        // Trimmed so digits with surrounding spaces or a newline still parse as a number.
        String value = timestamp.trim();
        try {
            long number = Long.parseLong(value);
            // This is the same cutoff as validateSentOnDateValue. 1700000000 becomes 1700000000000
            // ms, and 1700000000000 stays as it is. Negative digits stay negative, and the caller
            // reads that as unreadable.
            return number > MAX_EPOCH_SECONDS ? number : number * 1000;
        } catch (NumberFormatException e) {
            // not epoch digits, try the text form below
        }
        try {
            // Reached only when the text is not a whole long.
            return new SimpleDateFormat(STORED_FORMAT, Locale.US).parse(value).getTime();
        } catch (ParseException e) {
            return -1;
        }
    }
}
