/*
 * Envelope whose data field holds a FeedEventData list of feed items.
 */
package au.com.belverex.api.data;

public class FeedEvent extends Data {
    public FeedEventData getData() {
        return data;
    }

    private FeedEventData data;

}
