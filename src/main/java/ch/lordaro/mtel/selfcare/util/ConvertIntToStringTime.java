/*
 * Formats a millisecond count as text such as "1h 2m 5s". Days and hours are written only when
 * they are above zero, while minutes and seconds are always written, even as "0m 0s".
 */
package ch.lordaro.mtel.selfcare.util;

import java.util.concurrent.TimeUnit;

public class ConvertIntToStringTime {

    long seconds = 0;
    long minutes = 0;
    long hours = 0;
    long days = 0;
    int ms = 0;
    StringBuilder time = new StringBuilder();


    public ConvertIntToStringTime(int miliseconds) {
        ms = miliseconds;
    }

    public String returnTimeInString(){
        // Each call starts from the given milliseconds and an empty text.
        long ms = this.ms;
        time = new StringBuilder();
        if(TimeUnit.MILLISECONDS.toDays(ms) > 0) {
            days = TimeUnit.MILLISECONDS.toDays(ms);
            ms -= TimeUnit.DAYS.toMillis(days);
            time = time.append(days + "d ");

        }
        if(TimeUnit.MILLISECONDS.toHours(ms) > 0) {
            hours = TimeUnit.MILLISECONDS.toHours(ms);
            ms -= TimeUnit.HOURS.toMillis(hours);
            time = time.append(hours + "h ");

        }
            // Minutes come from what days and hours left over. For example, 3,725,000 ms has no
            // whole day, gives 1 hour, and leaves 125,000 ms, which gives 2 minutes and leaves
            // 5,000.
            minutes = TimeUnit.MILLISECONDS.toMinutes(ms);
            ms -= TimeUnit.MINUTES.toMillis(minutes);
            time = time.append(minutes + "m ");


            // toSeconds truncates, so any leftover below a full second is dropped. In the example,
            // 5,000 ms ends the text with "5s".
            seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
            time = time.append(seconds + "s");

        return time.toString();
    }


}
