/*
 * Declares Retrofit calls for events: listing and filtering through caller-built URLs, fetching
 * one event by id or slug, attending, and loading the suburb, city and state options used for
 * filtering. Most form calls send their fields through a caller-supplied map, which Retrofit
 * rejects if it is null or holds a null value.
 */
package au.com.belverex.api.services;

import au.com.belverex.api.data.CitiesRegionsList;
import au.com.belverex.api.data.DataData;
import au.com.belverex.api.data.EventCounterData;
import au.com.belverex.api.data.EventItemData;
import au.com.belverex.api.data.EventsNextPageData;
import au.com.belverex.api.data.FeedEvent;
import au.com.belverex.api.data.StatesRegionsList;
import au.com.belverex.api.data.SuburbsList;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface EventService {
    // Get All Events
    @GET
    Call<FeedEvent> getFeedEvents(@Url String params);

    /**
     * Like getFeedEvents and getFilteredEvents, the URL is built by the caller; the three differ
     * only in the response type the body is parsed into.
     */
    @GET
    Call<EventsNextPageData> getEvents(@Url String params);

    @GET
    Call<DataData> getFilteredEvents(@Url String params);

    @FormUrlEncoded
    @POST("/events/my-events")
    Call<DataData> getMyEvents(@FieldMap Map<String, String> fields);

    // Get Event
    @FormUrlEncoded
    @POST("/event/{eventId}")
    Call<EventItemData> getEventDetails(@FieldMap Map<String, String> fields, @Path("eventId") String eventId);

    // Attend Event
    @FormUrlEncoded
    @POST("/event/{event_id}/add-attendee")
    Call<EventCounterData> attendEvent(@FieldMap Map<String, String> fields, @Path("event_id") String eventId, @Field("status") String status);

    /**
     * Same response type as getEventDetails, but the event is found by its slug in the path
     * instead of its id.
     */
    @FormUrlEncoded
    @POST("/event/slug/{event_slug}")
    Call<EventItemData> getEvent(@FieldMap Map<String, String> fields, @Path("event_slug") String eventSlug);

    // Get Filter Options
    @GET("/suburb/get-suburbs-by-region")
    Call<SuburbsList> getEventsSuburbsByCityRegion(
            @Query(value = "version") String apiKey,
            @Query(value = "pageSize") int pageSize,
            @Query("simpleFormat") String simpleFormat,
            @Query("cityRegionId") String cityRegionId
    );

    /**
     * Hits the same endpoint as the city-region variant; only the query key changes, with the
     * cityRegionId argument sent as stateRegionId.
     */
    @GET("/suburb/get-suburbs-by-region")
    Call<SuburbsList> getEventsSuburbsByStateRegion(
            @Query(value = "version") String apiKey,
            @Query(value = "pageSize") int pageSize,
            @Query("simpleFormat") String simpleFormat,
            @Query("stateRegionId") String cityRegionId
    );

    /**
     * Returns city regions for the filter; getEventsStatesRegions below is its state-level
     * counterpart taking the same field map.
     */
    @FormUrlEncoded
    @POST("/events-get-cities")
    Call<CitiesRegionsList> getEventsCitiesRegions(@FieldMap Map<String, String> fields);

    @FormUrlEncoded
    @POST("/events-get-states")
    Call<StatesRegionsList> getEventsStatesRegions(@FieldMap Map<String, String> fields);
}
