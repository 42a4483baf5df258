/*
 * Part of the API stand-in (see ApiServer): feeds: suburb, nearby, my posts, favourites, leads forum, paging.
 *
 * Post record (state list "posts"), kept in the shape PostData reads, so any endpoint can store and
 * answer it:
 *   id, accountId, subject, message,
 *   postType ("regular"), type ("post"), postOriginScope ("member", or "leads-forum"),
 *   categories [category ids], timestamp {sec, usec}, attachments {images [{small, medium,
 *   original}], documents []}, counters {replies}, repliesMeta [], noReplies, isPinned,
 *   geolocation?, groupId? (group posts stay out of the feeds), extras?
 * plus server-only fields, removed from answers:
 *   suburbId       the author's suburb when posted (suburb and nearby feeds, local leads)
 *   leadsForum     true for a leads forum post (shown only there, to leads)
 *   thankedBy      [account ids]; answered as thankers [{accountId}] and thanksMeta
 *                  [{accountId, name, type}]
 *   favouritedBy   [account ids]; answered as favoredBy (the my-favourites feed)
 *   hiddenFor      [account ids] who no longer see the post in any feed (blocked, reported)
 *   seenBy         [account ids] who have opened the leads forum since the post came (lfm badge)
 * The answer adds "account" (the author's public account).
 *
 * Sticky notes and urgent alerts (state list "feedNotes") come in external.additions on the
 * first page of the suburb, nearby and leads forum feeds: {id, type "sticky-note" | "urgent-alert",
 * content (sticky note), message, accountId, organisation {id, active, name} (urgent alert),
 * timestamp, avatar?; server-only: suburbIds [..], leadsForum (a leads forum note)}. Hiding one is
 * kept on the device only.
 *
 * Paging: 10 posts a page, newest first (pinned first); data.next is the same path with ?page=n
 * while more remain, else null. The app posts it back.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

final class FeedEndpoints {
    static final int PAGE_SIZE = 10;
    static final String[] SERVER_ONLY = {"suburbId", "leadsForum", "thankedBy", "favouritedBy", "hiddenFor", "seenBy"};

    private FeedEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        for (String path : new String[]{"/feed/suburb", "/feed/suburb/{category}"}) {
            s.route("POST", path, req -> {
                JsonObject me = req.me();
                String suburbId = str(me, "suburbId");
                return feed(state, req, me, "/feed/suburb", single(suburbId), false,
                        p -> !isTrue(p, "leadsForum") && suburbId.equals(str(p, "suburbId")));
            });
        }

        for (String path : new String[]{"/feed/nearby", "/feed/nearby/{category}"}) {
            s.route("POST", path, req -> {
                JsonObject me = req.me();
                List<String> suburbs = nearbySuburbs(state, me);
                return feed(state, req, me, "/feed/nearby", suburbs, false,
                        p -> !isTrue(p, "leadsForum") && suburbs.contains(str(p, "suburbId")));
            });
        }

        s.route("POST", "/feed/outbox", req -> {
            JsonObject me = req.me();
            String id = str(me, "id");
            return feed(state, req, me, "/feed/outbox", null, false, p -> id.equals(str(p, "accountId")));
        });

        s.route("POST", "/feed/my-favorites", req -> {
            JsonObject me = req.me();
            return feed(state, req, me, "/feed/my-favorites", null, false, p -> has(p, "favouritedBy", me));
        });

        for (String path : new String[]{"/feed/leads-forum/{scope}", "/feed/leads-forum/{scope}/{category}"}) {
            s.route("POST", path, req -> {
                JsonObject me = req.me();
                if (!isTrue(me, "isLead")) {
                    throw new ApiServer.ApiError(403, "The leads forum is open to neighbourhood leads only.");
                }
                String scope = req.path("scope");
                if (!scope.equals("all-leads") && !scope.equals("local-leads")) {
                    throw new ApiServer.ApiError(404, "Not found: " + scope);
                }
                // Opening the leads forum clears its badge.
                for (JsonElement e : state.list("posts")) {
                    JsonObject p = e.getAsJsonObject();
                    if (isTrue(p, "leadsForum") && !has(p, "seenBy", me)) {
                        array(p, "seenBy").add(me.get("id"));
                    }
                }
                String suburbId = str(me, "suburbId");
                boolean local = scope.equals("local-leads");
                return feed(state, req, me, "/feed/leads-forum/" + scope, local ? single(suburbId) : null, true,
                        p -> isTrue(p, "leadsForum") && (!local || suburbId.equals(str(p, "suburbId"))));
            });
        }
    }

    /**
     * One page of the posts that pass the filter (and the category in the path, if any), with the
     * next page's path. The first page carries in external.additions the notes of noteSuburbs
     * (none when null; leads forum notes when leadsNotes, for any suburb when noteSuburbs is null).
     */
    private static JsonObject feed(State state, ApiServer.Req req, JsonObject me, String base, List<String> noteSuburbs,
                                   boolean leadsNotes, Predicate<JsonObject> filter) {
        String category = req.path("category");
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : state.list("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (p.has("groupId") && !p.get("groupId").isJsonNull() || has(p, "hiddenFor", me) || !filter.test(p)) {
                continue;
            }
            if (category != null && !(p.has("categories") && p.getAsJsonArray("categories").contains(new JsonPrimitive(category)))) {
                continue;
            }
            posts.add(p);
        }
        posts.sort((a, b) -> {
            if (isTrue(a, "isPinned") != isTrue(b, "isPinned")) {
                return isTrue(a, "isPinned") ? -1 : 1;
            }
            return Long.compare(seconds(b), seconds(a));
        });

        int page = Integer.parseInt(req.param("page", "1"));
        int from = Math.min((page - 1) * PAGE_SIZE, posts.size());
        int to = Math.min(from + PAGE_SIZE, posts.size());
        JsonArray items = new JsonArray();
        for (JsonObject p : posts.subList(from, to)) {
            items.add(postForAnswer(state, p, me));
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        if (to < posts.size()) {
            data.addProperty("next", base + (category != null ? "/" + category : "") + "?page=" + (page + 1));
        } else {
            data.add("next", null);
        }
        JsonObject answer = state.answer(me, data);
        if (page == 1 && (noteSuburbs != null || leadsNotes)) {
            answer.getAsJsonObject("external").add("additions", additions(state, noteSuburbs, leadsNotes));
        }
        return answer;
    }

    /** The post as the app reads it (PostEndpoints.postView), without server-only fields. */
    static JsonObject postForAnswer(State state, JsonObject post, JsonObject me) {
        JsonObject copy = PostEndpoints.postView(state, post, me);
        for (String field : SERVER_ONLY) {
            copy.remove(field);
        }
        return copy;
    }

    /** Sticky notes and urgent alerts of the feed (leads forum or not) for the suburbs (null: all). */
    private static JsonArray additions(State state, List<String> suburbs, boolean leadsNotes) {
        JsonArray additions = new JsonArray();
        for (JsonElement e : state.list("feedNotes")) {
            JsonObject note = e.getAsJsonObject();
            if (isTrue(note, "leadsForum") != leadsNotes) {
                continue;
            }
            boolean inSuburbs = suburbs == null;
            for (JsonElement suburb : array(note, "suburbIds")) {
                inSuburbs |= suburbs.contains(suburb.getAsString());
            }
            if (!inSuburbs) {
                continue;
            }
            JsonObject copy = note.deepCopy();
            copy.remove("suburbIds");
            copy.remove("leadsForum");
            JsonObject author = note.has("accountId") ? state.find("accounts", str(note, "accountId")) : null;
            if (author != null) {
                copy.add("account", state.publicAccount(author));
            }
            if (!copy.has("avatar")) {
                copy.add("avatar", state.image("note-" + str(note, "id")));
            }
            additions.add(copy);
        }
        return additions;
    }

    /** The member's suburb and its nearby suburbs. */
    static List<String> nearbySuburbs(State state, JsonObject me) {
        List<String> suburbs = single(str(me, "suburbId"));
        JsonObject suburb = state.find("suburbs", str(me, "suburbId"));
        if (suburb != null) {
            for (JsonElement id : array(suburb, "nearby")) {
                suburbs.add(id.getAsString());
            }
        }
        return suburbs;
    }

    /** Leads forum posts the member has not seen yet (the drawer's leads forum badge, lfm). */
    static int newLeadsForumPosts(State state, JsonObject me) {
        if (!isTrue(me, "isLead")) {
            return 0;
        }
        int n = 0;
        for (JsonElement e : state.list("posts")) {
            JsonObject p = e.getAsJsonObject();
            if (isTrue(p, "leadsForum") && !str(me, "id").equals(str(p, "accountId")) && !has(p, "seenBy", me)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Members of the member's suburb whose id is not yet in the member's server-only
     * "seenNeighbours" list (the drawer's neighbours badge, ngb).
     */
    static int newNeighbours(State state, JsonObject me) {
        int n = 0;
        for (JsonElement e : state.list("accounts")) {
            JsonObject account = e.getAsJsonObject();
            if (!account.get("id").equals(me.get("id")) && str(me, "suburbId").equals(str(account, "suburbId"))
                    && !has(me, "seenNeighbours", account.getAsJsonObject())) {
                n++;
            }
        }
        return n;
    }

    private static List<String> single(String value) {
        List<String> list = new ArrayList<>();
        list.add(value);
        return list;
    }

    private static long seconds(JsonObject post) {
        return post.has("timestamp") ? post.getAsJsonObject("timestamp").get("sec").getAsLong() : 0;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }

    private static boolean isTrue(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsBoolean();
    }

    /** The array field, created empty when missing. */
    static JsonArray array(JsonObject o, String field) {
        if (!o.has(field) || !o.get(field).isJsonArray()) {
            o.add(field, new JsonArray());
        }
        return o.getAsJsonArray(field);
    }

    /** Whether the array field holds the id of the given record. */
    private static boolean has(JsonObject o, String field, JsonObject me) {
        return o.has(field) && o.get(field).isJsonArray() && o.getAsJsonArray(field).contains(me.get("id"));
    }
}
