/*
 * Holds one page of events as parsed from JSON: the EventData items, an integer count and a next
 * value kept as a string.
 */
package au.com.belverex.api.data;

import java.util.ArrayList;

public class EventsData extends Data {

    public ArrayList<EventData> getItems() {
        return items;
    }

    private ArrayList<EventData> items;

    public int getCount() {
        return count;
    }

    private int count;

    public String getNext() {
        return next;
    }

    private String next;

}
