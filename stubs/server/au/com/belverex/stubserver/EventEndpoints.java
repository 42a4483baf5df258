/*
 * Part of the API stand-in (see ApiServer): events: lists, filters, areas, details, attendance.
 *
 * Seed "events" records keep their times as hours from the server's start (startsInHours,
 * durationHours), so the time filters always find them; answers carry the EventData shape
 * (EventData.EventDataDeserilizer: createdByAccount, gallery.photos, geolocation). Seed
 * "eventAreas" holds the capital cities and states with their regions and each region's suburbs.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class EventEndpoints {
    private static final int PAGE_SIZE = 5;
    private static final String[] AREA_KEYS = {"suburbId", "cityRegionId", "stateRegionId", "cityId", "stateId"};

    private EventEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;
        final long startedAt = System.currentTimeMillis() / 1000;

        s.route("GET", "/events/upcoming", req -> {
            JsonObject me = req.me();
            String when = req.param("when", "next-30-days");
            long[] window = window(when, me);
            if (window == null) {
                throw new ApiServer.ApiError(400, "Unknown time filter: " + when);
            }
            Set<String> suburbs = suburbs(state, req);
            List<String> categories = req.params("category[]");
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : state.list("events")) {
                JsonObject event = e.getAsJsonObject();
                long start = start(event, startedAt);
                long end = end(event, startedAt);
                if (suburbs.contains(event.get("suburbId").getAsString())
                        && (categories.isEmpty() || categories.contains(event.get("categoryId").getAsString()))
                        && end >= window[0] && start <= window[1]) {
                    found.add(event);
                }
            }
            found.sort(Comparator.comparingLong(event -> start(event, startedAt)));
            int page = Integer.parseInt(req.param("page", "1"));
            int pageSize = Integer.parseInt(req.param("pageSize", String.valueOf(PAGE_SIZE)));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
                items.add(eventJson(state, found.get(i), startedAt));
            }
            String next = null;
            if (page * pageSize < found.size()) {
                StringBuilder url = new StringBuilder("/events/upcoming?when=").append(when);
                for (String key : AREA_KEYS) {
                    if (req.param(key) != null) {
                        url.append('&').append(key).append('=').append(req.param(key));
                    }
                }
                url.append("&nearbySuburbs=").append(req.param("nearbySuburbs", "false"));
                for (String category : categories) {
                    url.append("&category[]=").append(category);
                }
                url.append("&page=").append(page + 1);
                next = url.toString();
            }
            return answer(state, me, page(items, found.size(), next));
        });

        s.route("POST", "/events/my-events", req -> {
            JsonObject me = req.me();
            String myId = me.get("id").getAsString();
            JsonArray items = new JsonArray();
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : state.list("events")) {
                JsonObject event = e.getAsJsonObject();
                if (myId.equals(event.get("createdById").getAsString()) || isGoing(event, myId)) {
                    mine.add(event);
                }
            }
            mine.sort(Comparator.comparingLong(event -> start(event, startedAt)));
            for (JsonObject event : mine) {
                items.add(eventJson(state, event, startedAt));
            }
            return answer(state, me, page(items, mine.size(), null));
        });

        s.route("POST", "/event/slug/{event_slug}", req -> {
            JsonObject me = req.me();
            JsonObject event = state.findBy("events", "slug", req.path("event_slug"));
            if (event == null) {
                throw new ApiServer.ApiError(400, "This event no longer exists.");
            }
            return answer(state, me, eventJson(state, event, startedAt));
        });

        s.route("POST", "/event/{eventId}", req -> {
            JsonObject me = req.me();
            JsonObject event = state.find("events", req.path("eventId"));
            if (event == null) {
                throw new ApiServer.ApiError(400, "This event no longer exists.");
            }
            return answer(state, me, eventJson(state, event, startedAt));
        });

        s.route("POST", "/event/{event_id}/add-attendee", req -> {
            JsonObject me = req.me();
            JsonObject event = state.find("events", req.path("event_id"));
            if (event == null) {
                throw new ApiServer.ApiError(400, "This event no longer exists.");
            }
            String status = req.required("status", "Please choose whether you are going.");
            if (!status.equals("going") && !status.equals("maybe") && !status.equals("cancelled")) {
                throw new ApiServer.ApiError(400, "Unknown attendance status: " + status);
            }
            String myId = me.get("id").getAsString();
            JsonArray attendees = event.getAsJsonArray("attendees");
            for (int i = attendees.size() - 1; i >= 0; i--) {
                if (attendees.get(i).getAsJsonObject().get("accountId").getAsString().equals(myId)) {
                    attendees.remove(i);
                }
            }
            if (!status.equals("cancelled")) {
                JsonObject attendee = new JsonObject();
                attendee.addProperty("accountId", myId);
                attendee.addProperty("status", status);
                attendees.add(attendee);
            }
            JsonObject counter = new JsonObject();
            counter.addProperty("eventId", event.get("id").getAsString());
            counter.addProperty("going", count(event, "going"));
            counter.addProperty("maybe", count(event, "maybe"));
            return answer(state, me, counter);
        });

        s.route("POST", "/events-get-cities", req -> answer(state, req.me(), areas(state, "cityId")));

        s.route("POST", "/events-get-states", req -> answer(state, req.me(), areas(state, "stateId")));

        s.route("GET", "/suburb/get-suburbs-by-region", req -> {
            JsonObject me = req.me();
            String regionId = req.param("cityRegionId", req.param("stateRegionId"));
            JsonObject region = region(state, regionId);
            if (region == null) {
                throw new ApiServer.ApiError(400, "Unknown region.");
            }
            JsonArray items = new JsonArray();
            for (JsonElement id : region.getAsJsonArray("suburbIds")) {
                JsonObject suburb = state.find("suburbs", id.getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("id", suburb.get("id").getAsString());
                item.addProperty("name", suburb.get("name").getAsString());
                items.add(item);
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            return answer(state, me, data);
        });

        // The feed's events carousel (FeedCarouselAdapter: first page "feed/events?pageSize=10").
        s.route("GET", "/feed/events", req -> {
            JsonObject me = req.me();
            Set<String> suburbs = nearby(state, me.get("suburbId").getAsString());
            long[] window = window("next-30-days", me);
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : state.list("events")) {
                JsonObject event = e.getAsJsonObject();
                if (suburbs.contains(event.get("suburbId").getAsString()) && end(event, startedAt) >= window[0]
                        && start(event, startedAt) <= window[1]) {
                    found.add(event);
                }
            }
            found.sort(Comparator.comparingLong(event -> start(event, startedAt)));
            int page = Integer.parseInt(req.param("page", "1"));
            int pageSize = Integer.parseInt(req.param("pageSize", "10"));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * pageSize; i < Math.min(found.size(), page * pageSize); i++) {
                items.add(feedItemJson(state, found.get(i), startedAt));
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.addProperty("next", page * pageSize < found.size() ? "/feed/events?pageSize=" + pageSize + "&page=" + (page + 1) : null);
            return answer(state, me, data);
        });
    }

    /**
     * The answer with the external block; its account (which carries the nearby suburbs, see
     * State.publicAccount) also gets the location extras (city, state and their regions) that the
     * events filter screens read.
     */
    private static JsonObject answer(State state, JsonObject me, JsonElement data) {
        JsonObject answer = state.answer(me, data);
        JsonObject account = answer.getAsJsonObject("external").getAsJsonObject("account");
        String suburbId = me.get("suburbId").getAsString();
        JsonObject extras = new JsonObject();
        for (JsonElement e : state.list("eventAreas")) {
            JsonObject area = e.getAsJsonObject();
            for (JsonElement r : area.getAsJsonArray("regions")) {
                JsonObject region = r.getAsJsonObject();
                if (region.getAsJsonArray("suburbIds").contains(new JsonPrimitive(suburbId))) {
                    String prefix = area.get("type").getAsString().equals("cityId") ? "city" : "state";
                    extras.addProperty(prefix + "Id", area.get("id").getAsString());
                    extras.addProperty(prefix + "Name", area.get("name").getAsString());
                    extras.addProperty(prefix + "RegionId", region.get("id").getAsString());
                    extras.addProperty(prefix + "RegionName", region.get("name").getAsString());
                }
            }
        }
        account.add("locationExtras", extras);
        return answer;
    }

    /** EventsData: {items, count, next}. */
    private static JsonObject page(JsonArray items, int count, String next) {
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("count", count);
        data.addProperty("next", next);
        return data;
    }

    private static long start(JsonObject event, long startedAt) {
        return startedAt + event.get("startsInHours").getAsLong() * 3600;
    }

    private static long end(JsonObject event, long startedAt) {
        // An event with no set duration ends as it starts.
        return start(event, startedAt) + (event.has("durationHours") ? event.get("durationHours").getAsLong() * 3600 : 0);
    }

    private static boolean isGoing(JsonObject event, String accountId) {
        for (JsonElement a : event.getAsJsonArray("attendees")) {
            JsonObject attendee = a.getAsJsonObject();
            if (attendee.get("accountId").getAsString().equals(accountId) && attendee.get("status").getAsString().equals("going")) {
                return true;
            }
        }
        return false;
    }

    private static int count(JsonObject event, String status) {
        int n = 0;
        for (JsonElement a : event.getAsJsonArray("attendees")) {
            if (a.getAsJsonObject().get("status").getAsString().equals(status)) {
                n++;
            }
        }
        return n;
    }

    /**
     * [from, to] in epoch seconds for a "when" code (EventFilterTime) or a month id
     * (CalendarMonth), with days counted in the member's timezone; null for an unknown code.
     */
    private static long[] window(String when, JsonObject me) {
        ZoneId zone = ZoneId.of(me.has("timezone") ? me.get("timezone").getAsString() : "UTC");
        ZonedDateTime now = ZonedDateTime.now(zone);
        LocalDate today = now.toLocalDate();
        LocalDate sunday = today.with(java.time.temporal.TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY));
        long from = now.toEpochSecond();
        long to;
        switch (when) {
            case "today":
                to = endOf(today, zone);
                break;
            case "this-week":
                to = endOf(sunday, zone);
                break;
            case "this-weekend":
                from = Math.max(from, sunday.minusDays(1).atStartOfDay(zone).toEpochSecond());
                to = endOf(sunday, zone);
                break;
            case "next-week":
                from = sunday.plusDays(1).atStartOfDay(zone).toEpochSecond();
                to = endOf(sunday.plusDays(7), zone);
                break;
            case "next-30-days":
                to = from + 30L * 24 * 3600;
                break;
            default:
                Month month;
                try {
                    month = Month.valueOf(when.toUpperCase());
                } catch (IllegalArgumentException e) {
                    return null;
                }
                int year = month.getValue() < today.getMonthValue() ? today.getYear() + 1 : today.getYear();
                LocalDate first = LocalDate.of(year, month, 1);
                from = Math.max(from, first.atStartOfDay(zone).toEpochSecond());
                to = endOf(first.plusMonths(1).minusDays(1), zone);
                break;
        }
        return new long[]{from, to};
    }

    private static long endOf(LocalDate day, ZoneId zone) {
        return day.plusDays(1).atStartOfDay(zone).toEpochSecond() - 1;
    }

    /** The suburbs a list request covers: one of suburbId (plus its nearby suburbs), a region, a city or a state. */
    private static Set<String> suburbs(State state, ApiServer.Req req) {
        String suburbId = req.param("suburbId");
        if (suburbId != null && !suburbId.isEmpty()) {
            if ("true".equals(req.param("nearbySuburbs"))) {
                return nearby(state, suburbId);
            }
            Set<String> one = new HashSet<>();
            one.add(suburbId);
            return one;
        }
        Set<String> result = new HashSet<>();
        for (JsonElement e : state.list("eventAreas")) {
            JsonObject area = e.getAsJsonObject();
            String type = area.get("type").getAsString();
            boolean wholeArea = area.get("id").getAsString().equals(req.param(type));
            for (JsonElement r : area.getAsJsonArray("regions")) {
                JsonObject region = r.getAsJsonObject();
                String regionKey = type.equals("cityId") ? "cityRegionId" : "stateRegionId";
                if (wholeArea || region.get("id").getAsString().equals(req.param(regionKey))) {
                    for (JsonElement id : region.getAsJsonArray("suburbIds")) {
                        result.add(id.getAsString());
                    }
                }
            }
        }
        if (result.isEmpty() && req.param("cityId") == null && req.param("stateId") == null
                && req.param("cityRegionId") == null && req.param("stateRegionId") == null) {
            throw new ApiServer.ApiError(400, "Please choose a location.");
        }
        return result;
    }

    private static Set<String> nearby(State state, String suburbId) {
        Set<String> result = new HashSet<>();
        result.add(suburbId);
        JsonObject suburb = state.find("suburbs", suburbId);
        if (suburb != null) {
            for (JsonElement id : suburb.getAsJsonArray("nearby")) {
                result.add(id.getAsString());
            }
        }
        return result;
    }

    /** CitiesRegionsList / StatesRegionsList data: [{id, regions: [{id, name}]}]. */
    private static JsonArray areas(State state, String type) {
        JsonArray data = new JsonArray();
        for (JsonElement e : state.list("eventAreas")) {
            JsonObject area = e.getAsJsonObject();
            if (area.get("type").getAsString().equals(type)) {
                JsonObject item = new JsonObject();
                item.addProperty("id", area.get("id").getAsString());
                JsonArray regions = new JsonArray();
                for (JsonElement r : area.getAsJsonArray("regions")) {
                    JsonObject region = new JsonObject();
                    region.addProperty("id", r.getAsJsonObject().get("id").getAsString());
                    region.addProperty("name", r.getAsJsonObject().get("name").getAsString());
                    regions.add(region);
                }
                item.add("regions", regions);
                data.add(item);
            }
        }
        return data;
    }

    private static JsonObject region(State state, String regionId) {
        for (JsonElement e : state.list("eventAreas")) {
            for (JsonElement r : e.getAsJsonObject().getAsJsonArray("regions")) {
                if (r.getAsJsonObject().get("id").getAsString().equals(regionId)) {
                    return r.getAsJsonObject();
                }
            }
        }
        return null;
    }

    private static String categoryName(State state, String categoryId) {
        JsonObject category = state.findBy("eventCategories", "_id", categoryId);
        return category == null ? "" : category.get("name").getAsString();
    }

    private static JsonObject timestamp(long sec) {
        JsonObject t = new JsonObject();
        t.addProperty("sec", sec);
        t.addProperty("usec", 0);
        return t;
    }

    /** EventData as EventData.EventDataDeserilizer reads it. */
    private static JsonObject eventJson(State state, JsonObject event, long startedAt) {
        JsonObject json = new JsonObject();
        String id = event.get("id").getAsString();
        json.addProperty("id", id);
        json.addProperty("slug", event.get("slug").getAsString());
        json.addProperty("name", event.get("name").getAsString());
        json.addProperty("type", event.get("type").getAsString());
        json.addProperty("categoryId", event.get("categoryId").getAsString());
        json.addProperty("categoryName", categoryName(state, event.get("categoryId").getAsString()));
        if (event.has("description")) {
            json.addProperty("description", event.get("description").getAsString());
        }
        json.addProperty("coverPhoto", state.image("event-" + id).get("original").getAsString());
        json.add("startDateTime", timestamp(start(event, startedAt)));
        if (event.has("durationHours")) {
            json.add("endDateTime", timestamp(end(event, startedAt)));
        }
        json.add("attendees", event.get("attendees").deepCopy());
        JsonObject geolocation = new JsonObject();
        geolocation.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        coordinates.add(event.get("lng"));
        coordinates.add(event.get("lat"));
        geolocation.add("coordinates", coordinates);
        JsonObject properties = new JsonObject();
        properties.addProperty("address", event.get("address").getAsString());
        geolocation.add("properties", properties);
        json.add("geolocation", geolocation);
        JsonObject creator = state.find("accounts", event.get("createdById").getAsString());
        JsonObject createdBy = new JsonObject();
        createdBy.addProperty("id", creator.get("id").getAsString());
        createdBy.addProperty("type", creator.get("type").getAsString());
        createdBy.addProperty("name", creator.get("name").getAsString());
        createdBy.addProperty("suburbName", creator.get("suburbName").getAsString());
        json.add("createdByAccount", createdBy);
        JsonArray photos = new JsonArray();
        for (JsonElement photo : event.getAsJsonArray("photos")) {
            photos.add(state.image(photo.getAsString()));
        }
        JsonObject gallery = new JsonObject();
        gallery.add("photos", photos);
        json.add("gallery", gallery);
        json.addProperty("suburbName", state.find("suburbs", event.get("suburbId").getAsString()).get("name").getAsString());
        if (event.has("organisation")) {
            json.add("organisation", event.get("organisation"));
        }
        if (event.has("groupsMeta")) {
            json.add("groupsMeta", event.get("groupsMeta"));
        }
        return json;
    }

    /** FeedEventItem: the carousel's summary of an event. */
    private static JsonObject feedItemJson(State state, JsonObject event, long startedAt) {
        JsonObject json = new JsonObject();
        String id = event.get("id").getAsString();
        json.addProperty("id", id);
        json.addProperty("name", event.get("name").getAsString());
        json.addProperty("slug", event.get("slug").getAsString());
        json.addProperty("coverPhoto", state.image("event-" + id).get("original").getAsString());
        json.addProperty("categoryId", event.get("categoryId").getAsString());
        json.addProperty("categoryName", categoryName(state, event.get("categoryId").getAsString()));
        json.add("startDateTime", timestamp(start(event, startedAt)));
        json.add("endDateTime", timestamp(end(event, startedAt)));
        json.addProperty("ongoing", start(event, startedAt) <= System.currentTimeMillis() / 1000);
        json.addProperty("locationStateAbbreviation", "NSW");
        json.addProperty("locationSuburbName", state.find("suburbs", event.get("suburbId").getAsString()).get("name").getAsString());
        return json;
    }
}
