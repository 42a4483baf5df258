/*
 * Envelope whose data field holds an EventsData page of events.
 */
package au.com.belverex.api.data;

public class EventsNextPageData extends  Data {
    public EventsData getData() {
        return data;
    }

    private EventsData data;
}
