/*
 * Holds PostEventData and exposes it through a getter.
 */
package au.com.belverex.events;

import au.com.belverex.api.data.PostEventData;

public class EventUpdatedEvent {
    private PostEventData postEventData;

    public EventUpdatedEvent() {
    }

    public PostEventData getPostEventData() {
        return postEventData;
    }
}
