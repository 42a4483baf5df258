/*
 * Part of the API stand-in (see ApiServer): notifications: lists, read marks, details, organisations.
 *
 * State used:
 * - "notifications": [{id, accountId (the member it is for), notificationType, timestamp,
 *   notificationMeta, sender?, unreadBy: [account ids]}]. view() turns "unreadBy" into the
 *   "isRead" flag the app reads (NotificationsList item); State.external counts the unread ones.
 *   Other endpoints add records through notify().
 * - "organisations": [{id, name, description, logo {small, medium}}] (PostData.OrganisationData).
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

public final class NotificationEndpoints {
    /** Notifications in one page of /notifications. */
    static final int PAGE_SIZE = 10;

    private NotificationEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("POST", "/notifications", req -> {
            JsonObject me = req.me();
            List<JsonObject> mine = mine(state, me);
            int start = Math.max(0, parseInt(req.param("start", "0")));
            JsonArray items = new JsonArray();
            for (int i = start; i < mine.size() && i < start + PAGE_SIZE; i++) {
                items.add(view(mine.get(i), me));
            }
            JsonObject data = new JsonObject();
            // The app keeps what follows "/notifications?start=" and sends it back as "start".
            data.addProperty("next", start + PAGE_SIZE < mine.size() ? "/notifications?start=" + (start + PAGE_SIZE) : null);
            data.add("items", items);
            return state.answer(me, data);
        });

        s.route("POST", "/notifications/mark-as-read", req -> {
            JsonObject me = req.me();
            if ("true".equals(req.param("all"))) {
                for (JsonObject notification : mine(state, me)) {
                    unread(notification).remove(new JsonPrimitive(id(me)));
                }
            } else {
                JsonObject notification = notification(state, me, req.required("notificationId", "Please say which notification."));
                unread(notification).remove(new JsonPrimitive(id(me)));
            }
            return state.answer(me, null);
        });

        s.route("POST", "/notification/{notificationId}", req -> {
            JsonObject me = req.me();
            return state.answer(me, view(notification(state, me, req.path("notificationId")), me));
        });

        s.route("POST", "/organisation/{organisationId}", req -> {
            JsonObject me = req.me();
            JsonObject organisation = state.get("organisations", req.path("organisationId"), "This organisation no longer exists.");
            return state.answer(me, organisation);
        });
    }

    /**
     * Adds a notification for a member about what another member did: a thank
     * ("thank-on-post-created", "thank-on-reply-created"), a reply ("reply-created-on-user-post",
     * "reply-created-on-post-user-replied"), a message ("private-message-created") or a welcome
     * ("account-welcomed"). itemId is what the notification opens: the post id for thanks and
     * replies, the conversation id for a message, unused for a welcome (it opens the sender's
     * profile). text, when given, is the welcome's message or the notification's content. Nothing
     * is added when a member would notify themselves.
     */
    public static void notify(State state, String toAccountId, String type, JsonObject fromAccount, String itemId, String text) {
        String fromId = id(fromAccount);
        if (fromId.equals(toAccountId)) {
            return;
        }
        JsonObject from = state.publicAccount(fromAccount);
        JsonElement avatar = from.get("avatar");
        String name = from.get("name").getAsString();

        JsonObject meta = new JsonObject();
        switch (type) {
            case "thank-on-post-created":
            case "thank-on-reply-created":
                meta.addProperty("thankerAuthorName", name);
                meta.add("thankerAuthorAvatar", avatar);
                meta.addProperty("postId", itemId);
                break;
            case "reply-created-on-user-post":
            case "reply-created-on-post-user-replied":
                meta.addProperty("replyAuthorName", name);
                meta.add("replyAuthorAvatar", avatar);
                meta.addProperty("postId", itemId);
                break;
            case "private-message-created":
                meta.addProperty("senderName", name);
                meta.add("senderAvatar", avatar);
                meta.addProperty("conversationId", itemId);
                break;
            default:
                break;
        }
        JsonObject account = new JsonObject();
        account.addProperty("id", fromId);
        account.addProperty("name", name);
        account.add("avatar", avatar);
        if (text != null) {
            account.addProperty("message", text);
            meta.addProperty("content", text);
        }
        meta.add("account", account);

        JsonObject sender = new JsonObject();
        sender.add("avatar", avatar);
        JsonObject timestamp = new JsonObject();
        timestamp.addProperty("sec", System.currentTimeMillis() / 1000);
        timestamp.addProperty("usec", 0);
        JsonArray unreadBy = new JsonArray();
        unreadBy.add(toAccountId);

        JsonObject notification = new JsonObject();
        notification.addProperty("id", state.newId());
        notification.addProperty("accountId", toAccountId);
        notification.addProperty("notificationType", type);
        notification.add("timestamp", timestamp);
        notification.add("notificationMeta", meta);
        notification.add("sender", sender);
        notification.add("unreadBy", unreadBy);
        state.list("notifications").add(notification);
    }

    /** The member's notifications, newest first. */
    private static List<JsonObject> mine(State state, JsonObject me) {
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : state.list("notifications")) {
            JsonObject notification = e.getAsJsonObject();
            if (notification.get("accountId").getAsString().equals(id(me))) {
                mine.add(notification);
            }
        }
        mine.sort((a, b) -> Long.compare(sec(b), sec(a)));
        return mine;
    }

    /** The member's own notification: 404 when there is none, 403 when it is someone else's. */
    private static JsonObject notification(State state, JsonObject me, String notificationId) {
        JsonObject notification = state.get("notifications", notificationId, "This notification is no longer available.");
        if (!notification.get("accountId").getAsString().equals(id(me))) {
            throw new ApiServer.ApiError(403, "This notification is not for you.");
        }
        return notification;
    }

    /** The record as the app reads it: "isRead" 0 or 1 for the member, without "unreadBy". */
    private static JsonObject view(JsonObject notification, JsonObject me) {
        JsonObject copy = notification.deepCopy();
        copy.remove("unreadBy");
        copy.addProperty("isRead", unread(notification).contains(new JsonPrimitive(id(me))) ? 0 : 1);
        return copy;
    }

    private static JsonArray unread(JsonObject notification) {
        if (!notification.has("unreadBy")) {
            notification.add("unreadBy", new JsonArray());
        }
        return notification.getAsJsonArray("unreadBy");
    }

    private static String id(JsonObject account) {
        return account.get("id").getAsString();
    }

    private static long sec(JsonObject notification) {
        return notification.getAsJsonObject("timestamp").get("sec").getAsLong();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
