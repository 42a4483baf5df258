/*
 * Static wrappers around the Retrofit EventService for event details, filtered and paged event
 * lists, attendance, and city, state and suburb lookups. Every method follows the same path. It
 * gets the shared ApiAdapter and reports onFailure(-1, null) at once if that is null. Otherwise it
 * builds the service, enqueues the call and routes the result through an ApiCallbackImpl subclass
 * to the caller's ApiCallback. Each call carries the stored app version, either in the map from
 * ExtraDataHandler.getBasicMapParams, as its own argument, or inside a query string built here.
 */
package au.com.belverex.api.handlers;

import android.content.Context;

import au.com.belverex.api.ApiAdapter;
import au.com.belverex.api.data.CitiesRegionsList;
import au.com.belverex.api.data.DataData;
import au.com.belverex.api.data.EventCounterData;
import au.com.belverex.api.data.EventItemData;
import au.com.belverex.api.data.EventsNextPageData;
import au.com.belverex.api.data.FeedEvent;
import au.com.belverex.api.data.StatesRegionsList;
import au.com.belverex.api.data.SuburbsList;
import au.com.belverex.api.services.EventService;
import au.com.belverex.storage.Preferences;
import au.com.belverex.utils.ObjectUtil;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Response;

public class EventHandler {

    /**
     * Already holds a '?' query, so any further parameter must be joined with '&'.
     */
    public static final String API_PATH_FEED_EVENTS = "feed/events?pageSize=10";

    /**
     * Fetches one event by id. The adapter check runs synchronously, so a caller can receive
     * onFailure(-1, null) before this method returns; network results arrive later through the
     * enqueued callback.
     */
    public static void getEventDetails(final Context context, final String eventId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            Map map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<EventItemData> callback = service.getEventDetails(map, eventId);
            callback.enqueue(new ApiCallbackImpl<EventItemData>(context) {
                @Override
                public void onResponse(Call<EventItemData> call, Response<EventItemData> response) {
                    // The base ApiCallbackImpl handling runs first, before the caller learns of
                    // success or failure.
                    super.onResponse(call, response);

                    // Only successful (2xx) responses reach onSuccess; any other status goes
                    // through callbackFailure, inherited from ApiCallbackImpl.
                    if (response.isSuccessful()) {
                        EventItemData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<EventItemData> call, Throwable t) {
                    super.onFailure(call, t);

                    // Transport errors, such as no network or a failed body conversion, arrive
                    // here and end the same way as an HTTP error.
                    callbackFailure(apiCallback);
                }
            });
        } else {
            // -1 means no request was made because no adapter was available; it is not an HTTP
            // status.
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Lists upcoming events for one location filter. The whole path and query come from
     * getEventsUpcomingQueryUrl, which already includes the version, so this call does not use
     * getBasicMapParams.
     */
    public static void getFilteredEvents(final Context context, final String when, final String parameter,
                                         final String value, final List<String> categories, final boolean nearbySuburbs, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            String query = getEventsUpcomingQueryUrl(context, when, parameter, value, categories, nearbySuburbs);

            final Call<DataData> callback = service.getFilteredEvents(query);
            callback.enqueue(new ApiCallbackImpl<DataData>(context) {
                @Override
                public void onResponse(Call<DataData> call, Response<DataData> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        DataData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<DataData> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Only the version map is sent with this request; there are no filter arguments.
     */
    public static void getMyEvents(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            Map map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<DataData> callback = service.getMyEvents(map);
            callback.enqueue(new ApiCallbackImpl<DataData>(context) {
                @Override
                public void onResponse(Call<DataData> call, Response<DataData> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        DataData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<DataData> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Same request shape as getEventDetails, but goes through EventService.getEvent; both send the
     * version map and the event id.
     */
    public static void getEvent(final Context context, final String eventId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            Map map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<EventItemData> callback = service.getEvent(map, eventId);
            callback.enqueue(new ApiCallbackImpl<EventItemData>(context) {
                @Override
                public void onResponse(Call<EventItemData> call, Response<EventItemData> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        EventItemData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<EventItemData> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Sends the action string unchanged, together with the event id; the response is an
     * EventCounterData, not the event itself.
     */
    public static void attendEvent(final Context context, final String eventId, final String action, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            Map map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<EventCounterData> callback = service.attendEvent(map, eventId, action);
            callback.enqueue(new ApiCallbackImpl<EventCounterData>(context) {
                @Override
                public void onResponse(Call<EventCounterData> call, Response<EventCounterData> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        EventCounterData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<EventCounterData> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Returns the city regions list; the only parameter sent is the version map.
     */
    public static void getEventsCitiesRegions(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            Map map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<CitiesRegionsList> callback = service.getEventsCitiesRegions(map);
            callback.enqueue(new ApiCallbackImpl<CitiesRegionsList>(context) {
                @Override
                public void onResponse(Call<CitiesRegionsList> call, Response<CitiesRegionsList> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        CitiesRegionsList data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<CitiesRegionsList> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Same as getEventsCitiesRegions, but returns the state regions list.
     */
    public static void getEventsStatesRegions(final Context context, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);

            Map map = ExtraDataHandler.getInstance().getBasicMapParams(context);
            Call<StatesRegionsList> callback = service.getEventsStatesRegions(map);
            callback.enqueue(new ApiCallbackImpl<StatesRegionsList>(context) {
                @Override
                public void onResponse(Call<StatesRegionsList> call, Response<StatesRegionsList> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        StatesRegionsList data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<StatesRegionsList> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Unlike the map-based calls, the version is passed as its own argument, alongside the fixed
     * values -1 and "true" and the region id.
     */
    public static void getEventsSuburbsByCityRegion(final Context context, final String cityRegionId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);

            EventService service = apiAdapter.getRestAdapter().create(EventService.class);
            Call<SuburbsList> callback = service.getEventsSuburbsByCityRegion(version, -1, "true", cityRegionId);
            callback.enqueue(new ApiCallbackImpl<SuburbsList>(context) {
                @Override
                public void onResponse(Call<SuburbsList> call, Response<SuburbsList> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        SuburbsList data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<SuburbsList> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Same as getEventsSuburbsByCityRegion, but keyed by a state region id.
     */
    public static void getEventsSuburbsByStateRegion(final Context context, final String stateRegionId, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String version = Preferences.getVersion(context);

            EventService service = apiAdapter.getRestAdapter().create(EventService.class);
            Call<SuburbsList> callback = service.getEventsSuburbsByStateRegion(version, -1, "true", stateRegionId);
            callback.enqueue(new ApiCallbackImpl<SuburbsList>(context) {
                @Override
                public void onResponse(Call<SuburbsList> call, Response<SuburbsList> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        SuburbsList data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<SuburbsList> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Loads a page of events from a path supplied by the caller. The path must already contain a
     * '?', because the version is joined with '&': "events/next?page=2" becomes
     * "events/next?page=2&version=V".
     */
    public static void getEvents(final Context context, final String path, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String url = String.format("%1$s&version=%2$s", path, Preferences.getVersion(context));
            EventService service = apiAdapter.getRestAdapter().create(EventService.class);
            Call<EventsNextPageData> callback = service.getEvents(url);
            callback.enqueue(new ApiCallbackImpl<EventsNextPageData>(context) {
                @Override
                public void onResponse(Call<EventsNextPageData> call, Response<EventsNextPageData> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        EventsNextPageData data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<EventsNextPageData> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Like getEvents, but first passes apiPath through ObjectUtil.replaceFirst with "/" and "",
     * and expects a FeedEvent body.
     */
    public static void getFeedEvents(final Context context, final String apiPath, final ApiCallback apiCallback) {
        ApiAdapter apiAdapter = ApiAdapter.getInstance(context);
        if (apiAdapter != null) {
            String url = ObjectUtil.replaceFirst(apiPath, "/", "");
            // Same rule as getEvents: the adjusted path must already carry a query for the '&'
            // join to form a valid URL.
            String params = String.format("%1$s&version=%2$s", url, Preferences.getVersion(context));

            EventService service = apiAdapter.getRestAdapter().create(EventService.class);
            Call<FeedEvent> callback = service.getFeedEvents(params);
            callback.enqueue(new ApiCallbackImpl<FeedEvent>(context) {
                @Override
                public void onResponse(Call<FeedEvent> call, Response<FeedEvent> response) {
                    super.onResponse(call, response);

                    if (response.isSuccessful()) {
                        FeedEvent data = response.body();
                        apiCallback.onSuccess(data);
                    } else {
                        callbackFailure(apiCallback);
                    }
                }

                @Override
                public void onFailure(Call<FeedEvent> call, Throwable t) {
                    super.onFailure(call, t);

                    callbackFailure(apiCallback);
                }
            });
        } else {
            apiCallback.onFailure(-1, null);
        }
    }

    /**
     * Builds a root-relative path whose query holds, in order, when, the caller's parameter=value
     * pair, nearbySuburbs, one category[] entry per category, and version. For example, when
     * "today", parameter "suburb", value "12", categories ["music","food"] and nearbySuburbs false
     * give
     * "/events/upcoming?when=today&suburb=12&nearbySuburbs=false&category[]=music&category[]=food&version=V".
     */
    public static String getEventsUpcomingQueryUrl(Context context, String when, String parameter, String value, List<String> categories, boolean nearbySuburbs) {
        StringBuilder url = new StringBuilder();
        url.append("/events/upcoming");
        url.append("?");
        // Values go in verbatim through String.format, so a null argument becomes the text "null".
        url.append(String.format("%1$s=%2$s", "when", when));
        url.append("&");
        url.append(String.format("%1$s=%2$s", parameter, value));
        url.append("&");
        url.append(String.format("%1$s=%2$s", "nearbySuburbs", nearbySuburbs));

        // A null or empty list adds no category[] entries.
        if (categories != null) {
            for (int i = 0; i < categories.size(); i++) {
                url.append("&");
                url.append(String.format("category[]=%1$s", categories.get(i)));
            }
        }

        String version = Preferences.getVersion(context);
        url.append("&");
        url.append(String.format("%1$s=%2$s", "version", version));

        return url.toString();
    }
}
