/*
 * Builds date states and readable labels for time ranges, reply ages and membership lengths,
 * through one lazily created shared instance. Times are epoch milliseconds. getState sorts a
 * start/end pair against a current time shifted by the default zone's offset, and getString turns
 * that state into a resource-based message. Several helpers truncate a Calendar to local midnight
 * so that two days can be compared by plain equality. Every SimpleDateFormat here is created per
 * call with Locale.ENGLISH, so month and weekday names do not follow the device language.
 */
package au.com.belverex.utils;

import android.content.Context;
import android.content.res.Resources;

import au.com.belverex.AppConstants;
import au.com.belverex.R;
import au.com.belverex.type.DateState;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateUtil {

    /**
     * Created on the first getInstance call and reused after that; the class has no mutable state
     * beyond this reference.
     */
    private static DateUtil instance;

    /**
     * Day and short month, without a weekday; getString uses it only for the Expired message.
     */
    private final String dayMonthPattern;
    /**
     * Abbreviated weekday before day and month; used for the NotStarted and Started messages.
     */
    private final String dayDayMonthPattern;

    private DateUtil() {
        dayMonthPattern = "dd MMM";
        dayDayMonthPattern = "EEE dd MMM";
    }

    public static DateUtil getInstance() {
        if (instance == null) {
            instance = new DateUtil();
        }
        return instance;
    }

    /**
     * The order of the checks matters. An end time already passed wins over everything, so a
     * finished range is never reported as started. A start time that has passed then splits on
     * whether the end falls on the current calendar day. Anything else has not started yet.
     */
    public DateState getState(long startTime, long endTime) {
        if (hasPast(endTime)) {
            return DateState.Expired;
        } else if (hasPast(startTime)) {
            // isToday compares calendar days only, so an end at 23:59 of the current day and one
            // at 00:01 of that day both give ExpiresToday.
            if (isToday(endTime)) {
                return DateState.ExpiresToday;
            } else {
                return DateState.Started;
            }
        } else {
            return DateState.NotStarted;
        }
    }

    public boolean hasPast(long time) {
        // This compares against getUTCTimeInMillis, the device clock minus the zone offset, not
        // against raw System time.
        long currentTime = getUTCTimeInMillis();
        return currentTime > time;
    }

    /**
     * Both instants are read into Calendars in the default zone and truncated to midnight, so true
     * means they fall on the same local date. The "now" side is the offset-shifted value from
     * getUTCTimeInMillis.
     */
    public boolean isToday(long time) {
        long currentTime = getUTCTimeInMillis();
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(currentTime);

        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time);

        // resetToDate changes the Calendar in place and returns it; reassigning to the same
        // variable only keeps the style.
        c1 = resetToDate(c1);
        c2 = resetToDate(c2);

        long t1 = c1.getTimeInMillis();
        long t2 = c2.getTimeInMillis();
        return t1 == t2;
    }

    /**
     * Subtracts the default zone's offset at this instant, daylight saving included, from the
     * current epoch time. For example, with an offset of +3600000 ms the result is one hour before
     * the device clock.
     */
    private long getUTCTimeInMillis() {
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = calendar.getTimeZone();

        long currentDate = calendar.getTimeInMillis();
        int offset = tz.getOffset(currentDate);
        return currentDate - offset;
    }

    /**
     * Returns local midnight of the current day, using the same truncation as getTimestampDate.
     */
    public long getDateInMillis() {
        Calendar calendar = Calendar.getInstance();
        long date = calendar.getTimeInMillis();

        date = getTimestampDate(date);
        return date;
    }

    /**
     * Moves the instant back by the offset before formatting it in the default zone. For example,
     * an offset of 3600000 turns a 10:00 instant into text for 09:00. A negative offset moves the
     * time forward instead.
     */
    private String getFormattedTimestamp(long timestamp, int offset, String pattern) {
        long time = timestamp - offset;
        Date date = new java.util.Date(time);
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * The month follows Calendar's zero-based numbering, because getDate passes it straight to
     * Calendar.MONTH.
     */
    public String getFormattedTimestamp(int year, int month, int day, String pattern) {
        Date date = getDate(year, month, day);
        return getFormattedTimestamp(date, pattern);
    }

    public String getFormattedTimestamp(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return sdf.format(date);
    }

    /**
     * Zeroes the time fields in the Calendar's own zone and returns the same object, not a copy.
     */
    private Calendar resetToDate(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Uses float division and then Math.round. For example, 90000 ms at a rate of 60000 gives 1.5,
     * which rounds to 2.
     */
    private int roundTimeAgo(long timeAgo, float timeRate) {
        return Math.round(timeAgo / timeRate);
    }

    /**
     * While timeAgo is within maxTime, the plural resource is used with timeAgo as both the
     * quantity and the format argument. Above maxTime, the "old" plural is shown capped at
     * maxTime. If no old plural id is given (0), the fixed string resource is used instead.
     */
    private String getLabel(Resources resources, int timeAgo, int maxTime, int timeIntervalPluralId, int timeIntervalOldPluralId, int timeIntervalNoPluralId) {
        if (timeAgo <= maxTime) {
            return resources.getQuantityString(timeIntervalPluralId, timeAgo, timeAgo);
        } else {
            if (timeIntervalOldPluralId != 0) {
                return resources.getQuantityString(timeIntervalOldPluralId, maxTime, maxTime);
            } else {
                return resources.getString(timeIntervalNoPluralId);
            }
        }
    }

    /**
     * Builds the message for a state that is normally taken from getState with the same times.
     * Both dates are formatted with the timezoneOffset moved back, as in the private
     * getFormattedTimestamp. The result stays null for any state that no case handles.
     */
    public String getString(Context context, DateState dateState, long startTime, long endTime, int timezoneOffset) {
        String message = null;
        String startDate;
        String endDate;
        switch (dateState) {
            case NotStarted:
                // NotStarted shows both ends of the range, each with its weekday.
                startDate = getFormattedTimestamp(startTime, timezoneOffset, dayDayMonthPattern);
                endDate = getFormattedTimestamp(endTime, timezoneOffset, dayDayMonthPattern);
                message = String.format(context.getString(R.string.label_from_to), startDate, endDate);
                break;

            case Started:
                endDate = getFormattedTimestamp(endTime, timezoneOffset, dayDayMonthPattern);
                message = String.format(context.getString(R.string.label_ends), endDate);
                break;

            case ExpiresToday:
                message = context.getString(R.string.label_ends_today);
                break;

            case Expired:
                // The expired message formats endTime, not startTime, using the shorter pattern
                // without a weekday.
                startDate = getFormattedTimestamp(endTime, timezoneOffset, dayMonthPattern);
                message = String.format(context.getString(R.string.label_ended), startDate);
                break;

        }
        return message;
    }

    /**
     * Unlike getState, this measures ages against the raw device clock, not the zone-shifted time.
     * It returns null whenever the age condition below is not met.
     */
    public String getLatestReplyString(Context context, long threadStartDate, long latestReplyDate) {
        // to show time, thread must be > 14 days old and latest reply < 1 week old
        long currentTime = Calendar.getInstance().getTimeInMillis();
        String timeAgoMessage = null;
        boolean displayLastReplyDate = false;

        long threadCreatedAgo = currentTime - threadStartDate;
        // Both conditions must hold: the thread is older than 1209600000 ms and the latest reply
        // is younger than 604800000 ms. Otherwise displayLastReplyDate stays false and the method
        // returns null.
        if (threadCreatedAgo > 1209600000) {
            long latestReplyTimeAgo = currentTime - latestReplyDate;
            if (latestReplyTimeAgo < 604800000) {
                displayLastReplyDate = true;
            }
        }

        if (displayLastReplyDate) {
            long latestReplyTimeAgo = currentTime - latestReplyDate;
            // The buckets are checked from smallest to largest, so each reply age falls into
            // exactly one of them.
            if (latestReplyTimeAgo < AppConstants.VALUE_MINUTE_IN_MILLISECONDS) {
                timeAgoMessage = context.getString(R.string.label_just_now);
            } else if (latestReplyTimeAgo < AppConstants.VALUE_HOUR_IN_MILLISECONDS) {
                // The value is rounded, not truncated. For example, a reply 150000 ms old gives
                // 2.5, which rounds to 3 minutes. An age just under the hour threshold can round
                // up to 60, which still fits the cap of 60.
                int mins = roundTimeAgo(latestReplyTimeAgo, 60000.0F);
                // Plural support - minute or minutes ago
                timeAgoMessage = getLabel(context.getResources(), mins, 60, R.plurals.label_mins_ago, R.plurals.label_hours_ago, 0);

            } else if (latestReplyTimeAgo < AppConstants.VALUE_DAY_IN_MILLISECONDS) {
                // With a cap of 24, a rounded hour count above 24 would fall back to the
                // label_recently string, because no old plural is given.
                int hours = roundTimeAgo(latestReplyTimeAgo, 3.6E06F);
                // Plural support - hour or hours ago
                timeAgoMessage = getLabel(context.getResources(), hours, 24, R.plurals.label_hours_ago, 0, R.string.label_recently);

            } else {
                timeAgoMessage = context.getString(R.string.label_recently);
            }
        }
        return timeAgoMessage;
    }

    /**
     * Parses the stored text with the yyyy_MM_dd format resource, reformats it with the pattern
     * resource formatId, and inserts the result into the messageId template. Null or empty input
     * skips all of this and returns null.
     */
    public String getNaboResidentSince(Context context, String naboResidentSince, int formatId, int messageId) {
        String formattedNaboResidentSince = null;
        if (!ObjectUtil.isNullOrEmpty(naboResidentSince)) {
            try {
                Date memberSinceDate = getDate(naboResidentSince, context.getString(R.string.format_date_yyyy_MM_dd));

                String givenPattern = context.getString(formatId);
                SimpleDateFormat formatter = new SimpleDateFormat(givenPattern, Locale.ENGLISH);
                formattedNaboResidentSince = formatter.format(memberSinceDate);
                formattedNaboResidentSince = String.format(context.getString(messageId), formattedNaboResidentSince);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return formattedNaboResidentSince;
    }

    /**
     * Measures the elapsed milliseconds from the given date to the device clock. That span is then
     * mapped to zero months, a whole number of months, or a whole number of years.
     */
    public String getYearMonthAgo(Context context, Date naboResidentSince) {
        // less than month - 0 'month old'
        // one month up to 12 months - x 'months old'
        // 1 year and over - x 'years old'
        Calendar calendar = Calendar.getInstance();
        Resources resources = context.getResources();
        long lengthSinceStart = calendar.getTimeInMillis() - naboResidentSince.getTime();
        int pluralMonthId = R.plurals.label_month_old;
        long unitsAgo;
        String monthYearAgo;
        // Any span below 2419200000 ms, including a negative one from a future date, is reported
        // as 0 months.
        if (lengthSinceStart < 2419200000L) {
            unitsAgo = 0;
            monthYearAgo = resources.getQuantityString(pluralMonthId, (int) unitsAgo, (int) unitsAgo);
        } else {
            double timeSinceMonth;
            double timeAgo;
            if (lengthSinceStart < 31536000000L) {
                // This is long division, so the fraction is dropped before the value reaches the
                // double, and Math.round leaves it unchanged. For example, 5000000000 / 2419200000
                // gives 2 months.
                timeSinceMonth = lengthSinceStart / 2419200000L;
                timeAgo = Math.round(timeSinceMonth);
            } else {
                // Years are counted the same way. For example, 70000000000 / 31536000000 truncates
                // to 2 years.
                timeSinceMonth = lengthSinceStart / 31536000000L;
                timeAgo = Math.round(timeSinceMonth);
                pluralMonthId = R.plurals.label_year_old;
            }

            // The plural quantity is 1 only for exactly one unit and 0 for any other count. In
            // every case unitsAgo fills the %d argument of the chosen plural string.
            unitsAgo = (long) timeAgo;
            if (unitsAgo == 1) {
                monthYearAgo = resources.getQuantityString(pluralMonthId, 1, unitsAgo);
            } else {
                monthYearAgo = resources.getQuantityString(pluralMonthId, 0, unitsAgo);
            }
        }

        return monthYearAgo;
    }

    /**
     * Starts from the current time in the default zone, replaces the date fields and clears the
     * time to local midnight. Month is zero-based, and Calendar's lenient mode rolls out-of-range
     * values over into the next month or year.
     */
    public Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long dateInMillis = calendar.getTimeInMillis();
        Date date = new Date(dateInMillis);
        return date;
    }

    /**
     * Throws ParseException when the start of dateString does not match the pattern; month names
     * are parsed in English.
     */
    public Date getDate(String dateString, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return format.parse(dateString);
    }

    public long getTimestamp() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTimeInMillis();
    }

    /**
     * Returns local midnight of the day that contains the timestamp in the default zone. For
     * example, any instant during a given local day maps to that day's 00:00:00.000.
     */
    public long getTimestampDate(long timestamp) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Truncates the Date to local midnight, the same as getTimestampDate on date.getTime().
     */
    public long getTimestamp(Date date) {
        long timestamp = date.getTime();
        return getTimestampDate(timestamp);
    }

}
