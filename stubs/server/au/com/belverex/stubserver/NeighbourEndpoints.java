/*
 * Part of the API stand-in (see ApiServer): neighbours: lists, filters, welcomes, interests.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

final class NeighbourEndpoints {
    /** Members who joined less than a week ago are new neighbours (AccountBasicsData.isWelcomeVisible). */
    private static final long WEEK_SECONDS = 7 * 24 * 3600;
    private static final int PAGE_SIZE = 6;

    private NeighbourEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        // NeighboursActivity: suburbs ("all-suburbs" or "s1|s2"), sort, interests ("a|b"),
        // distance (metres), name or address search, onlySuburbLeads; page for the next link.
        s.route("GET", "/account/get-neighbours-with-interests", req -> {
            JsonObject me = req.me();
            List<String> local = localSuburbIds(state, me);
            String suburbsParam = req.param("suburbs", "all-suburbs");
            List<String> suburbs = suburbsParam.equals("all-suburbs") ? local : Arrays.asList(suburbsParam.split("\\|"));
            for (String suburbId : suburbs) {
                if (!local.contains(suburbId)) {
                    throw new ApiServer.ApiError(400, "You can only browse neighbours in your local suburbs.");
                }
            }
            String interestsParam = req.param("interests", "");
            List<String> interests = interestsParam.isEmpty() ? null : Arrays.asList(interestsParam.split("\\|"));
            int distance = Integer.parseInt(req.param("distance", "0"));
            String name = req.param("name", "").toLowerCase();
            String address = req.param("address", "").toLowerCase();
            boolean leadsOnly = "true".equals(req.param("onlySuburbLeads")) || "1".equals(req.param("onlySuburbLeads"));

            List<JsonObject> all = neighbours(state, me, local, interests);
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject n : all) {
                if (!suburbs.contains(n.get("suburbId").getAsString())
                        || (interests != null && n.get("matchingInterestsCount").getAsInt() == 0)
                        || (distance > 0 && n.get("distanceFromMe").getAsDouble() > distance)
                        || !str(n, "name").toLowerCase().contains(name)
                        || !str(n, "formattedAddress").toLowerCase().contains(address)
                        || (leadsOnly && !(n.has("isLead") && n.get("isLead").getAsBoolean()))) {
                    continue;
                }
                found.add(n);
            }
            found.sort(sortOrder(req.param("sort", "newest")));

            JsonObject counters = new JsonObject();
            counters.addProperty("totalAfterFiltering", found.size());
            counters.addProperty("totalNeighbours", all.size());
            counters.addProperty("newNotWelcomedNeighboursCount", newNotWelcomed(all));
            JsonObject data = page(req, found, "/account/get-neighbours-with-interests");
            data.add("counters", counters);
            // The neighbours shown count as seen (the drawer's badge, FeedEndpoints.newNeighbours).
            if (!me.has("seenNeighbours")) {
                me.add("seenNeighbours", new JsonArray());
            }
            for (JsonElement shown : data.getAsJsonArray("items")) {
                JsonPrimitive id = shown.getAsJsonObject().get("id").getAsJsonPrimitive();
                if (!me.getAsJsonArray("seenNeighbours").contains(id)) {
                    me.getAsJsonArray("seenNeighbours").add(id);
                }
            }
            return answer(state, me, data);
        });

        // Feed carousels (NeighboursHandler.API_PATH_NEW_NEIGHBOURS / API_PATH_NEARBY_NEIGHBOURS).
        s.route("GET", "/neighbours/new", req -> {
            JsonObject me = req.me();
            boolean nearby = "1".equals(req.param("includeNearby"));
            List<String> suburbs = nearby ? localSuburbIds(state, me) : Arrays.asList(me.get("suburbId").getAsString());
            List<JsonObject> found = new ArrayList<>();
            for (JsonObject n : neighbours(state, me, suburbs, null)) {
                if (isNew(n)) {
                    found.add(n);
                }
            }
            found.sort(sortOrder("newest"));
            return answer(state, me, page(req, found, "/neighbours/new"));
        });

        s.route("GET", "/neighbours/nearby", req -> {
            JsonObject me = req.me();
            List<JsonObject> found = neighbours(state, me, localSuburbIds(state, me), null);
            found.sort(sortOrder("closest"));
            return answer(state, me, page(req, found, "/neighbours/nearby"));
        });

        s.route("POST", "/neighbours/{id}/welcome", req -> {
            JsonObject me = req.me();
            JsonObject neighbour = state.get("accounts", req.path("id"), "This neighbour could not be found.");
            if (neighbour == me) {
                throw new ApiServer.ApiError(400, "You can't welcome yourself.");
            }
            welcome(state, me, neighbour);
            return answer(state, me, null);
        });

        s.route("POST", "/neighbours/welcome-all", req -> {
            JsonObject me = req.me();
            for (JsonObject n : neighbours(state, me, localSuburbIds(state, me), null)) {
                if (isNew(n) && !n.get("isWelcomed").getAsBoolean()) {
                    welcome(state, me, state.find("accounts", n.get("id").getAsString()));
                }
            }
            return answer(state, me, null);
        });

        // PersonalInterestActivity: only the changes, as add[i] and remove[i] interest keys.
        s.route("POST", "/account/save-interests", req -> {
            JsonObject me = req.me();
            JsonArray ids = me.has("interestIds") ? me.getAsJsonArray("interestIds") : new JsonArray();
            for (String key : req.params.keySet()) {
                if (key.startsWith("remove[")) {
                    ids.remove(new JsonPrimitive(req.param(key)));
                }
            }
            for (String key : req.params.keySet()) {
                if (key.startsWith("add[")) {
                    JsonPrimitive id = new JsonPrimitive(req.param(key));
                    if (state.find("interests", id.getAsString()) == null) {
                        throw new ApiServer.ApiError(400, "There is no interest called " + id.getAsString() + ".");
                    }
                    if (!ids.contains(id)) {
                        ids.add(id);
                    }
                }
            }
            me.add("interestIds", ids);
            return answer(state, me, new JsonPrimitive(true));
        });
    }

    /** The member's own suburb and its nearby suburbs (the "all local suburbs" of the filter). */
    private static List<String> localSuburbIds(State state, JsonObject me) {
        List<String> ids = new ArrayList<>();
        String own = me.get("suburbId").getAsString();
        ids.add(own);
        JsonObject suburb = state.find("suburbs", own);
        if (suburb != null && suburb.has("nearby")) {
            for (JsonElement e : suburb.getAsJsonArray("nearby")) {
                ids.add(e.getAsString());
            }
        }
        return ids;
    }

    /** Residential members other than me in the given suburbs, as AccountBasicsData reads them. */
    private static List<JsonObject> neighbours(State state, JsonObject me, List<String> suburbs, List<String> interests) {
        String myId = me.get("id").getAsString();
        List<String> compareWith = interests != null ? interests : strings(me.getAsJsonArray("interestIds"));
        JsonObject mySuburb = state.find("suburbs", me.get("suburbId").getAsString());
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : state.list("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (account.get("id").getAsString().equals(myId)
                    || !"residential".equals(str(account, "type"))
                    || !suburbs.contains(str(account, "suburbId"))) {
                continue;
            }
            JsonObject n = state.publicAccount(account);
            n.remove("welcomedBy");
            n.remove("joinedDaysAgo");
            n.remove("email");
            JsonArray welcomedBy = account.has("welcomedBy") ? account.getAsJsonArray("welcomedBy") : new JsonArray();
            n.addProperty("isWelcomed", welcomedBy.contains(new JsonPrimitive(myId)));
            JsonObject counters = new JsonObject();
            counters.addProperty("welcomes", welcomedBy.size());
            n.add("counters", counters);
            long days = account.has("joinedDaysAgo") ? account.get("joinedDaysAgo").getAsLong() : 365;
            JsonObject joined = new JsonObject();
            joined.addProperty("sec", System.currentTimeMillis() / 1000 - days * 24 * 3600);
            joined.addProperty("usec", 0);
            n.add("dateJoined", joined);
            n.addProperty("relation", me.get("suburbId").getAsString().equals(str(account, "suburbId"))
                    ? "account-seen-from-same-suburb" : "account-seen-from-nearby-suburb");
            n.addProperty("distanceFromMe", Math.round(metres(mySuburb, state.find("suburbs", str(account, "suburbId")))));
            int matching = 0;
            for (String id : strings(account.getAsJsonArray("interestIds"))) {
                if (compareWith.contains(id)) {
                    matching++;
                }
            }
            n.addProperty("matchingInterestsCount", matching);
            list.add(n);
        }
        return list;
    }

    private static boolean isNew(JsonObject n) {
        return n.getAsJsonObject("dateJoined").get("sec").getAsLong() > System.currentTimeMillis() / 1000 - WEEK_SECONDS;
    }

    private static int newNotWelcomed(List<JsonObject> neighbours) {
        int count = 0;
        for (JsonObject n : neighbours) {
            if (isNew(n) && !n.get("isWelcomed").getAsBoolean()) {
                count++;
            }
        }
        return count;
    }

    private static void welcome(State state, JsonObject me, JsonObject neighbour) {
        if (!neighbour.has("welcomedBy")) {
            neighbour.add("welcomedBy", new JsonArray());
        }
        JsonPrimitive myId = new JsonPrimitive(me.get("id").getAsString());
        if (!neighbour.getAsJsonArray("welcomedBy").contains(myId)) {
            neighbour.getAsJsonArray("welcomedBy").add(myId);
            NotificationEndpoints.notify(state, neighbour.get("id").getAsString(), "account-welcomed", me, null, null);
        }
    }

    private static Comparator<JsonObject> sortOrder(String sort) {
        Comparator<JsonObject> newest = Comparator.comparing((JsonObject n) -> -n.getAsJsonObject("dateJoined").get("sec").getAsLong());
        switch (sort) {
            case "firstName":
                return Comparator.comparing((JsonObject n) -> str(n, "firstName"));
            case "lastName":
                return Comparator.comparing((JsonObject n) -> str(n, "lastName"));
            case "closest":
                return Comparator.comparing((JsonObject n) -> n.get("distanceFromMe").getAsDouble()).thenComparing(newest);
            case "matchingInterests":
                return Comparator.comparing((JsonObject n) -> -n.get("matchingInterestsCount").getAsInt()).thenComparing(newest);
            default:
                return newest;
        }
    }

    /** {items, next}: the page asked for ("page", from 1) and a link to the next one, if any. */
    private static JsonObject page(ApiServer.Req req, List<JsonObject> found, String path) throws Exception {
        int page = Integer.parseInt(req.param("page", "1"));
        int size = Integer.parseInt(req.param("pageSize", String.valueOf(PAGE_SIZE)));
        JsonArray items = new JsonArray();
        for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
            items.add(found.get(i));
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        if (page * size < found.size()) {
            StringBuilder next = new StringBuilder(path).append("?page=").append(page + 1);
            for (String key : req.params.keySet()) {
                if (!key.equals("page") && !key.equals("version")) {
                    next.append('&').append(key).append('=').append(URLEncoder.encode(req.param(key), "UTF-8"));
                }
            }
            data.addProperty("next", next.toString());
        } else {
            data.add("next", null);
        }
        return data;
    }

    /** The answer without the server-only fields of this part in the account. */
    private static JsonObject answer(State state, JsonObject me, JsonElement data) {
        JsonObject answer = state.answer(me, data);
        JsonObject account = answer.getAsJsonObject("external").getAsJsonObject("account");
        account.remove("welcomedBy");
        account.remove("joinedDaysAgo");
        return answer;
    }

    /** Straight-line distance in metres between two suburbs' centres. */
    private static double metres(JsonObject a, JsonObject b) {
        if (a == null || b == null) {
            return 0;
        }
        double lat1 = Math.toRadians(a.get("lat").getAsDouble());
        double lat2 = Math.toRadians(b.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(b.get("lng").getAsDouble() - a.get("lng").getAsDouble());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static List<String> strings(JsonArray array) {
        List<String> list = new ArrayList<>();
        if (array != null) {
            for (JsonElement e : array) {
                list.add(e.getAsString());
            }
        }
        return list;
    }
}
