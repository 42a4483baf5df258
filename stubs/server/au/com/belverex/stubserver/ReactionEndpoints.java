/*
 * Part of the API stand-in (see ApiServer): reactions to posts: thanks, favourites, blocking, reports.
 *
 * State used:
 * - "posts" and "replies" records carry the server-only arrays "thankedBy" and "favouritedBy"
 *   (account ids, oldest first). view() turns them into the PostData fields the app reads:
 *   "thankers" [{accountId}], "thanksMeta" [{accountId, name, type}], "favoredBy" [ids] and
 *   "isReported"; answers that hand out a post or reply should pass it through view().
 * - "muted": [{accountId, mutedAccountId}], one record per member a member has blocked.
 * - "reports": [{id, accountId, objectId, objectType, reason, message}].
 * - "reportReasons": {key: {name, description?, children?: {key: {name, description?}}}}, the
 *   reasons every item can be reported for (ReportItem "reasons").
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

public final class ReactionEndpoints {
    private ReactionEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("POST", "/post/thank", req -> thank(state, req.me(), item(state, "posts", req.param("postId")), true));
        s.route("POST", "/post/unthank", req -> thank(state, req.me(), item(state, "posts", req.param("postId")), false));
        s.route("POST", "/reply/thank", req -> thank(state, req.me(), item(state, "replies", req.param("replyId")), true));
        s.route("POST", "/reply/unthank", req -> thank(state, req.me(), item(state, "replies", req.param("replyId")), false));

        s.route("POST", "/post/{postId}/thankers", req -> thankers(state, req.me(), item(state, "posts", req.path("postId"))));
        s.route("POST", "/reply/{postId}/thankers", req -> thankers(state, req.me(), item(state, "replies", req.path("postId"))));

        s.route("POST", "/post/favor", req -> {
            JsonObject me = req.me();
            set(item(state, "posts", req.param("postId")), "favouritedBy", me, true);
            return state.answer(me, null);
        });
        s.route("POST", "/post/unfavor", req -> {
            JsonObject me = req.me();
            set(item(state, "posts", req.param("postId")), "favouritedBy", me, false);
            return state.answer(me, null);
        });

        s.route("POST", "/post/mute-account", req -> {
            JsonObject me = req.me();
            String accountId = state.get("accounts", req.param("accountId", ""), "This member no longer exists.").get("id").getAsString();
            if (accountId.equals(me.get("id").getAsString())) {
                throw new ApiServer.ApiError(400, "You can't block yourself.");
            }
            if (!isMuted(state, me, accountId)) {
                JsonObject mute = new JsonObject();
                mute.addProperty("accountId", me.get("id").getAsString());
                mute.addProperty("mutedAccountId", accountId);
                state.list("muted").add(mute);
            }
            return state.answer(me, null);
        });
        s.route("POST", "/post/unmute-account", req -> {
            JsonObject me = req.me();
            String accountId = req.param("accountId", "");
            JsonArray muted = state.list("muted");
            for (int i = muted.size() - 1; i >= 0; i--) {
                JsonObject mute = muted.get(i).getAsJsonObject();
                if (mute.get("accountId").getAsString().equals(me.get("id").getAsString())
                        && mute.get("mutedAccountId").getAsString().equals(accountId)) {
                    muted.remove(i);
                }
            }
            return state.answer(me, null);
        });

        s.route("POST", "/get-entity-info/{itemType}/{itemId}", req -> {
            JsonObject me = req.me();
            String itemType = req.path("itemType");
            String itemId = req.path("itemId");
            String authorId = authorOf(state, itemType, itemId);
            JsonObject data = new JsonObject();
            JsonObject mine = report(state, me, itemType, itemId, true);
            JsonObject others = report(state, me, itemType, itemId, false);
            if ("true".equals(req.param("is-reported"))) {
                data.addProperty("isReportedByMe", mine != null);
                data.addProperty("isReportedByOthersWithReason", others == null ? "false" : others.get("reason").getAsString());
            }
            if ("true".equals(req.param("is-author-muted"))) {
                data.addProperty("isMuted", isMuted(state, me, authorId));
            }
            data.add("reasons", state.root.get("reportReasons"));
            return state.answer(me, data);
        });

        s.route("POST", "/moderation/report", req -> {
            JsonObject me = req.me();
            String objectType = req.required("objectType", "Please say what you are reporting.");
            String objectId = req.required("objectId", "Please say what you are reporting.");
            String reason = req.required("reason", "Please choose a reason.");
            authorOf(state, objectType, objectId);
            if (report(state, me, objectType, objectId, true) != null) {
                throw new ApiServer.ApiError(400, "You have already reported this " + ("account".equals(objectType) ? "member" : objectType) + ".");
            }
            if (("event".equals(objectType) || "account".equals(objectType)) && req.param("message", "").trim().isEmpty()) {
                throw new ApiServer.ApiError(400, "Please tell us why you are reporting this.");
            }
            JsonObject report = new JsonObject();
            report.addProperty("id", state.newId());
            report.addProperty("accountId", me.get("id").getAsString());
            report.addProperty("objectId", objectId);
            report.addProperty("objectType", objectType);
            report.addProperty("reason", reason);
            report.addProperty("message", req.param("message"));
            state.list("reports").add(report);
            return state.answer(me, null);
        });
    }

    /**
     * A copy of a post or reply record as the app reads it (PostData): thankers, thanksMeta
     * (newest thanker first), favoredBy and isReported for the member, and the author's account
     * when the record has none; without the server-only arrays.
     */
    public static JsonObject view(State state, JsonObject item, JsonObject me) {
        JsonObject copy = item.deepCopy();
        JsonArray thankers = new JsonArray();
        JsonArray thanksMeta = new JsonArray();
        JsonArray thankedBy = ids(item, "thankedBy");
        for (int i = thankedBy.size() - 1; i >= 0; i--) {
            JsonElement id = thankedBy.get(i);
            JsonObject thanker = new JsonObject();
            thanker.add("accountId", id);
            thankers.add(thanker);
            JsonObject account = state.find("accounts", id.getAsString());
            JsonObject meta = new JsonObject();
            meta.add("accountId", id);
            meta.addProperty("name", account == null ? "" : account.get("name").getAsString());
            meta.addProperty("type", account == null ? "" : account.get("type").getAsString());
            thanksMeta.add(meta);
        }
        copy.add("thankers", thankers);
        copy.add("thanksMeta", thanksMeta);
        copy.add("favoredBy", ids(item, "favouritedBy").deepCopy());
        String type = item.has("postId") ? "reply" : "post";
        copy.addProperty("isReported", me != null && report(state, me, type, item.get("id").getAsString(), true) != null);
        if (!copy.has("account") && item.has("accountId")) {
            JsonObject author = state.find("accounts", item.get("accountId").getAsString());
            if (author != null) {
                copy.add("account", state.publicAccount(author));
            }
        }
        copy.remove("thankedBy");
        copy.remove("favouritedBy");
        return copy;
    }

    private static JsonObject item(State state, String listName, String id) {
        return state.get(listName, id == null ? "" : id, "posts".equals(listName) ? "This post no longer exists." : "This reply no longer exists.");
    }

    private static JsonObject thank(State state, JsonObject me, JsonObject item, boolean thank) {
        if (thank && item.get("accountId").getAsString().equals(me.get("id").getAsString())) {
            throw new ApiServer.ApiError(400, "You can't thank yourself.");
        }
        if (thank && !ids(item, "thankedBy").contains(me.get("id"))) {
            boolean reply = item.has("postId");
            NotificationEndpoints.notify(state, item.get("accountId").getAsString(), reply ? "thank-on-reply-created" : "thank-on-post-created",
                    me, (reply ? item.get("postId") : item.get("id")).getAsString(), null);
        }
        set(item, "thankedBy", me, thank);
        return state.answer(me, null);
    }

    /** PostThankersData: data.items, the public accounts of the thankers, newest first. */
    private static JsonObject thankers(State state, JsonObject me, JsonObject item) {
        JsonArray items = new JsonArray();
        JsonArray thankedBy = ids(item, "thankedBy");
        for (int i = thankedBy.size() - 1; i >= 0; i--) {
            JsonObject account = state.find("accounts", thankedBy.get(i).getAsString());
            if (account != null) {
                items.add(state.publicAccount(account));
            }
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        return state.answer(me, data);
    }

    /** Adds the member's id to (or removes it from) an id array of the record. */
    private static void set(JsonObject item, String field, JsonObject me, boolean add) {
        JsonArray ids = ids(item, field);
        JsonPrimitive id = new JsonPrimitive(me.get("id").getAsString());
        ids.remove(id);
        if (add) {
            ids.add(id);
        }
    }

    private static JsonArray ids(JsonObject item, String field) {
        if (!item.has(field)) {
            item.add(field, new JsonArray());
        }
        return item.getAsJsonArray(field);
    }

    private static boolean isMuted(State state, JsonObject me, String accountId) {
        for (JsonElement e : state.list("muted")) {
            JsonObject mute = e.getAsJsonObject();
            if (mute.get("accountId").getAsString().equals(me.get("id").getAsString())
                    && mute.get("mutedAccountId").getAsString().equals(accountId)) {
                return true;
            }
        }
        return false;
    }

    /** The author's account id of the item; 404 when there is no such item, 400 for an unknown type. */
    private static String authorOf(State state, String itemType, String itemId) {
        switch (itemType) {
            case "post":
                return item(state, "posts", itemId).get("accountId").getAsString();
            case "reply":
                return item(state, "replies", itemId).get("accountId").getAsString();
            case "event":
                JsonObject event = state.get("events", itemId, "This event no longer exists.");
                return event.has("accountId") ? event.get("accountId").getAsString() : "";
            case "account":
                return state.get("accounts", itemId, "This member no longer exists.").get("id").getAsString();
            default:
                throw new ApiServer.ApiError(400, "This can't be reported.");
        }
    }

    /** The member's own report of the item (mine) or the first report by someone else. */
    private static JsonObject report(State state, JsonObject me, String itemType, String itemId, boolean mine) {
        String myId = me.get("id").getAsString();
        for (JsonElement e : state.list("reports")) {
            JsonObject report = e.getAsJsonObject();
            if (report.get("objectType").getAsString().equals(itemType) && report.get("objectId").getAsString().equals(itemId)
                    && report.get("accountId").getAsString().equals(myId) == mine) {
                return report;
            }
        }
        return null;
    }
}
