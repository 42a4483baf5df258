/*
 * Ties each event time filter to a display name and the code used to identify it, and getType maps
 * a code back to its constant.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

public enum EventFilterTime {

    TODAY("Today", "today"),
    THIS_WEEK("This Week", "this-week"),
    THIS_WEEKEND("This Weekend", "this-weekend"),
    NEXT_WEEK("Next Week", "next-week"),
    NEXT_30_DAYS("Next 30 days", "next-30-days"),
    SPECIFIC_MONTH("Select Month", "choose-month");

    private final String name;
    private final String filterCode;

    EventFilterTime(String name, String filterCode) {
        this.name = name;
        this.filterCode = filterCode;
    }

    public String getName() {
        return name;
    }

    public String getFilterCode() {
        return filterCode;
    }

    /**
     * Falls back to NEXT_30_DAYS for a null, empty or unrecognised code. The match is exact and
     * case-sensitive, so "Today" gives NEXT_30_DAYS, not TODAY.
     */
    public static EventFilterTime getType(final String filterCode) {
        EventFilterTime type = NEXT_30_DAYS;

        if(!ObjectUtil.isNullOrEmpty(filterCode)) {
            final EventFilterTime[] times = EventFilterTime.values();

            for (int i = 0; i < times.length; i++) {
                final EventFilterTime time = times[i];
                if(time.filterCode.equals(filterCode)) {
                    type = time;
                    break;
                }
            }
        }

        return type;
    }
}
