/*
 * Stores a time as seconds plus microseconds; getDate folds in whole seconds from usec, while
 * getTimeStamp uses sec alone.
 */
package au.com.belverex.api.data;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class TimestampData implements Serializable {
    private long sec;
    private long usec;

    public Date getDate() {
        // Holds seconds, not milliseconds: sec 100 with usec 2500000 gives 102, then 102000 ms.
        long milliseconds = sec + usec / 1000000;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliseconds * 1000);
        return calendar.getTime();
    }

    public long getTimeStamp() {
        return sec * 1000;
    }
}
