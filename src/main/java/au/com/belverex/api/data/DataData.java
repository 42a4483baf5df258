package au.com.belverex.api.data;

/**
 * Response whose data payload is an EventsData.
 */
public class DataData extends Data {
    private EventsData data;

    public EventsData getData() {
        return data;
    }
}
