/*
 * Part of the API stand-in (see ApiServer): businesses: directory, details, follows, tracking, offers.
 *
 * State used:
 * - "businesses": BusinessItem records plus the server-only fields "suburbId",
 *   "servicingSuburbIds" (suburbs it serves from elsewhere) and "followedBy" (account ids);
 *   "logo", "coverPhoto" and "gallery" hold picture names served by /images. view() turns a
 *   record into the BusinessItem the app reads (isFollowing, numberOfValidOffers, pictures; a
 *   plain cover when it has none); in its feed a business without a logo gets a plain one.
 * - "businessPosts": the businesses' offers (postType "business-offer", with
 *   extras.businessOfferData) and updates, PostData records with a "businessId".
 * - "businessTracking": [{businessId, businessName, clickOn, clickFrom, accountId}], one per tap.
 * - Business categories are the "categories" of type "business".
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class BusinessEndpoints {
    static final int PAGE_SIZE = 3;

    private BusinessEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("GET", "/business/lookup", req -> {
            JsonObject me = req.me();
            List<String> suburbs = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : req.params.entrySet()) {
                if (e.getKey().matches("suburbs\\[\\d+\\]")) {
                    suburbs.addAll(e.getValue());
                }
            }
            if (suburbs.isEmpty()) {
                suburbs.add(me.get("suburbId").getAsString());
            }
            String locationType = req.param("locationType", "all");
            if (!locationType.matches("all|located|servicing")) {
                throw new ApiServer.ApiError(400, "Unknown location type.");
            }
            String sort = req.param("sort", "relevance");
            if (!sort.matches("relevance|name|followers|newest")) {
                throw new ApiServer.ApiError(400, "Unknown sort order.");
            }
            String category = req.param("category", null);
            String subcategory = req.param("subcategory", null);

            int totalBusinesses = 0;
            List<JsonObject> found = new ArrayList<>();
            for (JsonElement e : state.list("businesses")) {
                JsonObject b = e.getAsJsonObject();
                boolean located = suburbs.contains(b.get("suburbId").getAsString());
                boolean servicing = false;
                for (JsonElement id : b.getAsJsonArray("servicingSuburbIds")) {
                    servicing |= suburbs.contains(id.getAsString());
                }
                if (!located && !servicing) {
                    continue;
                }
                totalBusinesses++;
                if (("located".equals(locationType) && !located) || ("servicing".equals(locationType) && !servicing)
                        || (category != null && !category.equals(b.get("category").getAsString()))
                        || (subcategory != null && !subcategory.equals(b.get("subcategory").getAsString()))) {
                    continue;
                }
                found.add(b);
            }
            if ("name".equals(sort)) {
                found.sort(Comparator.comparing(b -> b.get("name").getAsString().toLowerCase()));
            } else if ("followers".equals(sort)) {
                found.sort(Comparator.comparingInt((JsonObject b) -> b.getAsJsonArray("followedBy").size()).reversed());
            } else if ("newest".equals(sort)) {
                found.sort(Comparator.comparingLong((JsonObject b) -> b.getAsJsonObject("timestamp").get("sec").getAsLong()).reversed());
            }

            int start = Integer.parseInt(req.param("start", "0"));
            JsonArray items = new JsonArray();
            for (int i = start; i < Math.min(found.size(), start + PAGE_SIZE); i++) {
                items.add(view(state, found.get(i), me));
            }
            JsonObject data = new JsonObject();
            data.addProperty("totalResults", found.size());
            data.addProperty("totalBusinesses", totalBusinesses);
            data.addProperty("next", start + PAGE_SIZE < found.size() ? state.baseUrl + "business/lookup?start=" + (start + PAGE_SIZE) : null);
            data.add("items", items);
            return state.answer(me, data);
        });

        s.route("POST", "/business/tracking", req -> {
            JsonObject me = req.me();
            JsonObject business = business(state, req.param("businessID"));
            JsonObject click = new JsonObject();
            click.addProperty("businessId", business.get("id").getAsString());
            click.addProperty("businessName", req.param("businessName"));
            click.addProperty("clickOn", req.required("clickOn", "No action was given."));
            click.addProperty("clickFrom", req.param("clickFrom"));
            click.addProperty("accountId", me.get("id").getAsString());
            state.list("businessTracking").add(click);
            return state.answer(me, null);
        });

        s.route("POST", "/business/{businessId}", req -> {
            JsonObject me = req.me();
            return state.answer(me, view(state, business(state, req.path("businessId")), me));
        });

        s.route("POST", "/business/{businessId}/follow", req -> follow(state, req.me(), business(state, req.path("businessId")), true));
        s.route("POST", "/business/{businessId}/unfollow", req -> follow(state, req.me(), business(state, req.path("businessId")), false));

        s.route("GET", "/business/{businessId}/offers", req -> posts(state, req, true));
        s.route("GET", "/feed/business/{businessId}", req -> posts(state, req, false));
    }

    /** The business record; a 400 with a message the app shows when there is no such business. */
    private static JsonObject business(State state, String id) {
        JsonObject business = state.find("businesses", id == null ? "" : id);
        if (business == null) {
            throw new ApiServer.ApiError(400, "This business is no longer listed.");
        }
        return business;
    }

    private static JsonObject follow(State state, JsonObject me, JsonObject business, boolean follow) {
        JsonArray followedBy = business.getAsJsonArray("followedBy");
        JsonPrimitive id = new JsonPrimitive(me.get("id").getAsString());
        followedBy.remove(id);
        if (follow) {
            followedBy.add(id);
        }
        return state.answer(me, null);
    }

    /** The business as the app reads it (BusinessItem), for the member. */
    static JsonObject view(State state, JsonObject business, JsonObject me) {
        JsonObject copy = business.deepCopy();
        copy.addProperty("isFollowing", business.getAsJsonArray("followedBy").contains(new JsonPrimitive(me.get("id").getAsString())));
        int offers = 0;
        for (JsonObject post : posts(state, business.get("id").getAsString())) {
            offers += isValidOffer(post) ? 1 : 0;
        }
        copy.addProperty("numberOfValidOffers", offers);
        if (business.has("logo")) {
            copy.add("logo", state.image(business.get("logo").getAsString()));
        }
        // every business has a cover: its own picture, or a plain one (the app loads it unchecked)
        copy.add("coverPhoto", state.image(business.has("coverPhoto") ? business.get("coverPhoto").getAsString() : "cover-" + business.get("id").getAsString()));
        if (business.has("gallery")) {
            JsonArray gallery = new JsonArray();
            for (JsonElement name : business.getAsJsonArray("gallery")) {
                gallery.add(state.image(name.getAsString()).get("original"));
            }
            copy.add("gallery", gallery);
        }
        copy.remove("followedBy");
        copy.remove("servicingSuburbIds");
        return copy;
    }

    /** GetFeedData of the business's valid offers, or of all its posts, newest first, a page at a time. */
    private static JsonObject posts(State state, ApiServer.Req req, boolean offersOnly) {
        JsonObject me = req.me();
        JsonObject business = business(state, req.path("businessId"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject post : posts(state, business.get("id").getAsString())) {
            if (!offersOnly || isValidOffer(post)) {
                found.add(post);
            }
        }
        found.sort(Comparator.comparingLong((JsonObject p) -> p.getAsJsonObject("timestamp").get("sec").getAsLong()).reversed());

        JsonObject author = new JsonObject();
        author.addProperty("id", business.get("id").getAsString());
        author.addProperty("name", business.get("name").getAsString());
        author.addProperty("type", "business");
        JsonObject businessData = new JsonObject();
        businessData.addProperty("id", business.get("id").getAsString());
        businessData.addProperty("name", business.get("name").getAsString());
        businessData.addProperty("subcategory", business.get("subcategory").getAsString());
        businessData.addProperty("suburbName", business.get("suburbName").getAsString());
        businessData.addProperty("isFollowing", business.getAsJsonArray("followedBy").contains(new JsonPrimitive(me.get("id").getAsString())));
        // every business in a feed has a logo: its own picture, or a plain one (the app loads it unchecked)
        String logo = business.has("logo") ? business.get("logo").getAsString() : "logo-" + business.get("id").getAsString();
        businessData.add("logo", state.image(logo));
        author.add("avatar", state.image(logo));
        author.add("businessData", businessData);

        int start = Integer.parseInt(req.param("start", "0"));
        JsonArray items = new JsonArray();
        for (int i = start; i < Math.min(found.size(), start + PAGE_SIZE); i++) {
            JsonObject item = ReactionEndpoints.view(state, found.get(i), me);
            item.add("account", author);
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        String path = offersOnly ? "business/" + business.get("id").getAsString() + "/offers" : "feed/business/" + business.get("id").getAsString();
        data.addProperty("next", start + PAGE_SIZE < found.size() ? state.baseUrl + path + "?start=" + (start + PAGE_SIZE) : null);
        return state.answer(me, data);
    }

    private static List<JsonObject> posts(State state, String businessId) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : state.list("businessPosts")) {
            if (e.getAsJsonObject().get("businessId").getAsString().equals(businessId)) {
                posts.add(e.getAsJsonObject());
            }
        }
        return posts;
    }

    /** An offer whose dates include now. */
    private static boolean isValidOffer(JsonObject post) {
        if (!"business-offer".equals(post.get("postType").getAsString())) {
            return false;
        }
        JsonObject offer = post.getAsJsonObject("extras").getAsJsonObject("businessOfferData");
        long now = System.currentTimeMillis() / 1000;
        return offer.getAsJsonObject("offerStartDate").get("sec").getAsLong() <= now
                && now < offer.getAsJsonObject("offerEndDate").get("sec").getAsLong();
    }
}
