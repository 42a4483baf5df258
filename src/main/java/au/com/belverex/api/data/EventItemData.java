/*
 * Envelope whose data field holds a single EventData.
 */
package au.com.belverex.api.data;

public class EventItemData extends Data {
    public EventData getData() {
        return data;
    }

    private EventData data;

}
