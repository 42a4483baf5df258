/*
 * Lists the twelve months, each with a lowercase id and a display value. getValues returns the
 * values in declaration order, so index 0 is "January", and getType(int) uses the same order to
 * map a position back to a month. getType(String) looks a month up by its id.
 */
package au.com.belverex.type;

import au.com.belverex.utils.ObjectUtil;

public enum CalendarMonth {

    January("january", "January"),
    February("february", "February"),
    March("march", "March"),
    April("april", "April"),
    May("may", "May"),
    June("june", "June"),
    July("july", "July"),
    August("august", "August"),
    September("september", "September"),
    October("october", "October"),
    November("november", "November"),
    December("december", "December");

    private final String id;
    private final String value;

    CalendarMonth(String id, String value) {
        this.id = id;
        this.value = value;
    }

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }

    /**
     * Builds a new array on each call, so callers may change it without affecting the enum.
     */
    public static String[] getValues() {
        final CalendarMonth[] types = CalendarMonth.values();
        final String[] values = new String[types.length];

        for (int i = 0; i < types.length; i++) {
            values[i] = types[i].value;
        }

        return values;
    }

    /**
     * Returns null outside 0..11, e.g. position 12 or -1.
     */
    public static CalendarMonth getType(int position) {
        final CalendarMonth[] types = CalendarMonth.values();
        return position > -1 && position < types.length ? types[position] : null;
    }

    /**
     * The match is exact and case-sensitive: "january" gives January, "January" gives null, and so
     * do null and empty ids.
     */
    public static CalendarMonth getType(String id){
        if (!ObjectUtil.isNullOrEmpty(id)) {
            final CalendarMonth[] types = CalendarMonth.values();
            for (int i = 0; i < types.length; i++) {
                final CalendarMonth type = types[i];
                if (type.id.equals(id)) return type;
            }
        }
        return null;
    }
}
