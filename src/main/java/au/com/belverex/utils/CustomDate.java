/*
 * Turns one stored Date into display text: relative ages such as minutes or hours ago, yesterday
 * and weekday labels, and fixed event date and time strings. The constructor builds every
 * formatter once in the default locale. getFormatedIntervalUntilNow may move two of them to the
 * given time zone, which then persists for later calls on the same object.
 */
package au.com.belverex.utils;

import android.content.Context;

import au.com.belverex.AppConstants;
import au.com.belverex.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@Deprecated
public class CustomDate {

    private final Date item;
    private final String timeZone;
    private final Context context;
    private final DateFormat weekDateFormat;
    private final DateFormat fullDateFormat;
    private final DateFormat dateFormatEvent;
    private final DateFormat dateFormatEventDetails;
    private final DateFormat dateFormatEventTime;
    private final DateFormat hourFormat;

    public CustomDate(Date date, String timeZone, Context context) {
        this.context = context;
        this.timeZone = timeZone;
        // Day and month names follow the device locale; hourFormat is a 24-hour clock, while the
        // event details and time patterns use a 12-hour clock with a marker.
        this.weekDateFormat = new SimpleDateFormat("EEEE 'at' HH:mm");
        this.fullDateFormat = new SimpleDateFormat("dd MMM 'at' HH:mm");
        this.hourFormat = new SimpleDateFormat("HH:mm");
        this.dateFormatEvent = new SimpleDateFormat("EEE d MMM");
        this.dateFormatEventDetails = new SimpleDateFormat("d MMM yyyy hh:mma");
        this.dateFormatEventTime = new SimpleDateFormat("h:mma");
        this.item = date;
    }

    public String formattedTimeBeforeNow() {
        String formattedTimeBeforeNow = "";

        Date itemDate = null;
        Date nowDate = null;
        Date aestDate = null;

        // Formatting and then parsing with this minute-precision pattern drops seconds and
        // milliseconds, so nowDate is the current instant cut to the whole minute.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy hh:mmaa");
        formatter.setTimeZone(TimeZone.getTimeZone("gmt"));

        String aest = formatter.format(new Date());

        try {
            nowDate = formatter.parse(aest);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        formatter = new SimpleDateFormat("dd/MM/yyyy hh:mmaa");
        // The second round trip formats and parses in the same zone, so aestDate stays on whole
        // minutes and is the point the item's age is measured from.
        formatter.setTimeZone(TimeZone.getTimeZone("Australia/Sydney"));

        aest = formatter.format(nowDate);

        try {
            aestDate = formatter.parse(aest);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        itemDate = this.item;

        // An item in the future gives a negative age, which fails every check below and reads as
        // the now string.
        long seconds = (aestDate.getTime() - itemDate.getTime()) / 1000;

        // Checks the largest unit first; the floored count serves both as the plural quantity and
        // as the format argument.
        if (seconds > AppConstants.VALUE_DAY)
            formattedTimeBeforeNow += context.getResources().getQuantityString(R.plurals.days, (int) Math.floor(seconds / AppConstants.VALUE_DAY),
                    (int) Math.floor(seconds / AppConstants.VALUE_DAY));
        else if (seconds > AppConstants.VALUE_HOUR)
            formattedTimeBeforeNow += context.getResources().getQuantityString(R.plurals.hours, (int) Math.floor(seconds / AppConstants.VALUE_HOUR),
                    (int) Math.floor(seconds / AppConstants.VALUE_HOUR));
        else if (seconds > AppConstants.VALUE_MINUTE)
            formattedTimeBeforeNow += context.getResources().getQuantityString(R.plurals.minutes, (int) Math.floor(seconds / AppConstants.VALUE_MINUTE),
                    (int) Math.floor(seconds / AppConstants.VALUE_MINUTE));
        else
            formattedTimeBeforeNow += context.getResources().getString(R.string.now);

        return formattedTimeBeforeNow;
    }

    public String formatToEventDate() {
        return this.dateFormatEvent.format(this.item);
    }

    /**
     * Formats the argument rather than the stored item, then lowercases the AM or PM marker.
     */
    public String formatToEventDetailsDate(Date date){
        return this.dateFormatEventDetails.format(date).replace("AM", "am").replace("PM", "pm");
    }

    /**
     * An afternoon time of five past two gives 2:05pm, since the h pattern drops the leading zero.
     */
    public String formatToEventDetailsTime(Date date){
        return this.dateFormatEventTime.format(date).replace("AM", "am").replace("PM", "pm");
    }

    public String getFormatedIntervalUntilNow() {
        String temp = "";
        // Only the week and full formatters take the zone, and they keep it for later calls; the
        // calendar-day comparisons below use the device default zone.
        if(this.timeZone != null){
            this.weekDateFormat.setTimeZone(TimeZone.getTimeZone(this.timeZone));
            this.fullDateFormat.setTimeZone(TimeZone.getTimeZone(this.timeZone));
        }
        Calendar postedCalendar = Calendar.getInstance();
        postedCalendar.setTime(this.item);

        long postedStamp = this.item.getTime();
        Calendar yesterday = Calendar.getInstance();
        // yesterday and weekCalendar are now minus one and minus seven days, used only through
        // dayKey for whole-day comparisons.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);

        Calendar beforeYesterday = Calendar.getInstance();
        beforeYesterday.add(Calendar.DAY_OF_YEAR,-2);

        Calendar weekCalendar = Calendar.getInstance();
        weekCalendar.add(Calendar.DAY_OF_YEAR, -7);

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTime(new Date());

        long seconds = (nowCalendar.getTimeInMillis() - postedStamp)/1000;

        if((postedCalendar.get(Calendar.YEAR) == nowCalendar.get(Calendar.YEAR)) && (postedCalendar.get(Calendar.DAY_OF_YEAR) == nowCalendar.get(Calendar.DAY_OF_YEAR))) {
            StringBuffer buff = new StringBuffer("");

            if (seconds > AppConstants.VALUE_DAY) {
                buff.append(seconds / AppConstants.VALUE_DAY);
                buff.append(" days ");
                seconds %= AppConstants.VALUE_DAY;
            }else if (seconds > AppConstants.VALUE_HOUR) {
                // round to the nearest hour
                if(seconds>AppConstants.VALUE_MINUTE){
                    // Rounds to the nearest hour: a leftover of 30 or more VALUE_MINUTE units
                    // within the hour adds one VALUE_HOUR before dividing.
                    if(((seconds % AppConstants.VALUE_HOUR) / AppConstants.VALUE_MINUTE) >= 30){
                        seconds+=AppConstants.VALUE_HOUR;
                    }
                }

                // Singular only when the rounded count is exactly 1.
                if((seconds / AppConstants.VALUE_HOUR) == 1) {
                    buff.append(seconds / AppConstants.VALUE_HOUR);
                    buff.append(" hour ");
                    seconds %= AppConstants.VALUE_HOUR;
                }else{
                    buff.append(seconds / AppConstants.VALUE_HOUR);
                    buff.append(" hours ");
                    seconds %= AppConstants.VALUE_HOUR;
                }
            } else if (seconds > AppConstants.VALUE_MINUTE) {
                // round to the nearest minute
                if(seconds>1){
                    // Same rounding at minute scale: a leftover of 30 or more seconds adds one
                    // minute before the count is taken.
                    if((seconds % AppConstants.VALUE_MINUTE) >= 30){
                        seconds+=AppConstants.VALUE_MINUTE;
                    }
                }
                if((seconds / AppConstants.VALUE_MINUTE) == 1) {
                    buff.append(seconds / AppConstants.VALUE_MINUTE);
                    buff.append(" minute ");
                    seconds %= AppConstants.VALUE_MINUTE;
                }else{
                    buff.append(seconds / AppConstants.VALUE_MINUTE);
                    buff.append(" minutes ");
                    seconds %= AppConstants.VALUE_MINUTE;
                }
            } else if (buff.toString().isEmpty()) {
                // Reached for any same-day age of VALUE_MINUTE or less, negative ages included,
                // since buff is still empty at this point.
                buff.append("a few seconds ");
            }

            buff.append("ago");
            temp += buff.toString();
        } else if((dayKey(postedCalendar) < dayKey(nowCalendar)) &&
                  (dayKey(postedCalendar) >= dayKey(yesterday))
        ){
            // Posted before today but no earlier than yesterday's day key, shown with the 24-hour
            // time.
            temp += "Yesterday at " + this.hourFormat.format(new Date(postedStamp));
            return temp;
        } else if((dayKey(postedCalendar) < dayKey(yesterday)) &&
                (dayKey(postedCalendar) >= dayKey(weekCalendar))
        ){
            // Between two and seven days back: weekday name and time.
            temp += this.weekDateFormat.format(new Date(postedStamp)).replace("AM", "am").replace("PM", "pm");
            return temp;
        } else {
            // Anything older, or any day after today, gets day, month and time.
            temp += this.fullDateFormat.format(new Date(postedStamp)).replace("AM", "am").replace("PM", "pm");
            return temp;
        }
        return temp;
    }

    private static int dayKey(Calendar calendar) {
        // Orders days across years: the year term times 1000 outweighs any day of year, at most
        // 366, so the last day of one year keys lower than the first of the next.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }
}
