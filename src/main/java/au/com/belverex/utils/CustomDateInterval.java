/*
 * Tests whether the current day falls within a start-to-end span, compared by calendar day in the
 * device default zone.
 */
package au.com.belverex.utils;

import java.util.Calendar;
import java.util.Date;

@Deprecated
public class CustomDateInterval {

    private static final int ONE_DAY = 24 * 60 * 60 * 1000;
    private final Date startDate;
    private final Date endDate;

    public CustomDateInterval(Date startDate, Date endDate) {
        // ONE_DAY is 86,400,000 ms, and adding it before truncating moves the end to the start of
        // the following day, so isToday stays true through the day after the given end date.
        endDate = new Date(endDate.getTime() + ONE_DAY);
        this.startDate = truncateToDateWithoutTime(startDate);
        this.endDate = truncateToDateWithoutTime(endDate);
    }

    public boolean isToday() {
        long today = truncateToDateWithoutTime(Calendar.getInstance().getTime()).getTime();

        return
                startDate.getTime() <= today &&
                        endDate.getTime() >= today;
    }

    private Date truncateToDateWithoutTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }
}
