/*
 * Part of the API stand-in (see ApiServer): private messages: inbox, archive, threads, recipients.
 * A conversation is {id, subject, participants [account ids], messages [{sender, text, timestamp
 * (seconds), images [urls]}], archivedBy [account ids], unreadBy [account ids]}.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

final class MessageEndpoints {
    /** Conversations per inbox or archive page. */
    static final int PAGE_SIZE = 5;

    private MessageEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("POST", "/conversations/inbox", req -> folder(state, req, false));

        s.route("POST", "/conversations/archive", req -> folder(state, req, true));

        s.route("POST", "/conversation/thread", req -> {
            JsonObject me = req.me();
            JsonObject conversation = ownConversation(state, me, req.required("conversationId", "No conversation given."));
            JsonPrimitive myId = me.get("id").getAsJsonPrimitive();
            conversation.getAsJsonArray("unreadBy").remove(myId);
            JsonArray messages = new JsonArray();
            for (JsonElement e : conversation.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                String senderId = m.get("sender").getAsString();
                JsonObject message = new JsonObject();
                message.addProperty("conversationId", conversation.get("id").getAsString());
                message.add("sender", participant(state, senderId));
                message.add("recipient", participant(state, otherId(conversation, senderId)));
                message.addProperty("message", m.get("text").getAsString());
                message.add("timestamp", timestamp(m.get("timestamp").getAsLong()));
                JsonArray images = new JsonArray();
                if (m.has("images")) {
                    for (JsonElement url : m.getAsJsonArray("images")) {
                        JsonObject image = new JsonObject();
                        image.add("small", url);
                        image.add("medium", url);
                        image.add("original", url);
                        images.add(image);
                    }
                }
                JsonObject attachments = new JsonObject();
                attachments.add("images", images);
                attachments.add("documents", new JsonArray());
                message.add("attachments", attachments);
                message.addProperty("noBlock", false);
                message.addProperty("noReply", false);
                messages.add(message);
            }
            return state.answer(me, messages);
        });

        s.route("POST", "/conversation/create", req -> {
            JsonObject me = req.me();
            if (!"verified".equals(me.get("verificationStatus").getAsString())) {
                throw new ApiServer.ApiError(403, "Only verified members can send private messages.");
            }
            String text = req.required("message", "Please enter a message.");
            String myId = me.get("id").getAsString();
            JsonObject conversation;
            String conversationId = req.param("conversationId");
            if (conversationId != null && !conversationId.isEmpty()) {
                conversation = ownConversation(state, me, conversationId);
            } else {
                String recipientId = req.required("recipientAccountId", "Please choose a recipient.");
                if (recipientId.equals(myId)) {
                    throw new ApiServer.ApiError(400, "You can't send a message to yourself.");
                }
                state.get("accounts", recipientId, "That member no longer exists.");
                conversation = new JsonObject();
                conversation.addProperty("id", state.newId());
                conversation.addProperty("subject", req.required("subject", "Please enter a subject."));
                JsonArray participants = new JsonArray();
                participants.add(myId);
                participants.add(recipientId);
                conversation.add("participants", participants);
                conversation.add("messages", new JsonArray());
                conversation.add("archivedBy", new JsonArray());
                conversation.add("unreadBy", new JsonArray());
                state.list("conversations").add(conversation);
            }
            JsonObject message = new JsonObject();
            message.addProperty("sender", myId);
            message.addProperty("text", text);
            message.addProperty("timestamp", System.currentTimeMillis() / 1000);
            JsonArray images = new JsonArray();
            for (int i = 0; req.param("attachments[images][" + i + "]") != null; i++) {
                images.add(req.param("attachments[images][" + i + "]"));
            }
            message.add("images", images);
            conversation.getAsJsonArray("messages").add(message);
            // The other party gets it unread and back in the inbox.
            JsonPrimitive other = new JsonPrimitive(otherId(conversation, myId));
            if (!conversation.getAsJsonArray("unreadBy").contains(other)) {
                conversation.getAsJsonArray("unreadBy").add(other);
            }
            conversation.getAsJsonArray("archivedBy").remove(other);
            NotificationEndpoints.notify(state, other.getAsString(), "private-message-created", me,
                    conversation.get("id").getAsString(), text);
            JsonObject answer = state.answer(me, null);
            answer.addProperty("message", "Your message has been sent.");
            return answer;
        });

        s.route("POST", "/conversation/archive", req -> {
            JsonObject me = req.me();
            JsonObject conversation = ownConversation(state, me, req.required("conversationId", "No conversation given."));
            JsonArray archivedBy = conversation.getAsJsonArray("archivedBy");
            JsonPrimitive myId = me.get("id").getAsJsonPrimitive();
            archivedBy.remove(myId);
            if (Boolean.parseBoolean(req.param("status"))) {
                archivedBy.add(myId);
            }
            return state.answer(me, null);
        });

        s.route("POST", "/account/private-message-account-lookup", req -> {
            JsonObject me = req.me();
            String query = req.param("query", "").trim().toLowerCase();
            JsonArray items = new JsonArray();
            for (JsonElement e : state.list("accounts")) {
                JsonObject account = e.getAsJsonObject();
                if (!query.isEmpty() && account.get("name").getAsString().toLowerCase().contains(query)) {
                    JsonObject item = new JsonObject();
                    item.addProperty("id", account.get("id").getAsString());
                    item.addProperty("name", account.get("name").getAsString());
                    items.add(item);
                }
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            return state.answer(me, data);
        });
    }

    /** One page of the member's inbox or archive, newest activity first (GetInboxData). */
    private static JsonObject folder(State state, ApiServer.Req req, boolean archive) {
        JsonObject me = req.me();
        JsonPrimitive myId = me.get("id").getAsJsonPrimitive();
        List<JsonObject> mine = new ArrayList<>();
        for (JsonElement e : state.list("conversations")) {
            JsonObject c = e.getAsJsonObject();
            if (c.getAsJsonArray("participants").contains(myId)
                    && c.getAsJsonArray("archivedBy").contains(myId) == archive) {
                mine.add(c);
            }
        }
        mine.sort((a, b) -> Long.compare(lastActivity(b), lastActivity(a)));
        int start = Integer.parseInt(req.param("start", "0"));
        JsonArray items = new JsonArray();
        for (int i = start; i < Math.min(start + PAGE_SIZE, mine.size()); i++) {
            JsonObject c = mine.get(i);
            JsonObject item = new JsonObject();
            item.addProperty("id", c.get("id").getAsString());
            item.addProperty("archived", archive);
            item.addProperty("read", !c.getAsJsonArray("unreadBy").contains(myId));
            item.addProperty("subject", c.get("subject").getAsString());
            item.add("participant", participant(state, otherId(c, myId.getAsString())));
            item.add("dateOfLastActivity", timestamp(lastActivity(c)));
            items.add(item);
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("count", mine.size());
        if (start + PAGE_SIZE < mine.size()) {
            data.addProperty("next", "/conversations/" + (archive ? "archive" : "inbox") + "?start=" + (start + PAGE_SIZE));
        } else {
            data.add("next", null);
        }
        return state.answer(me, data);
    }

    /** The conversation, 404 when there is none, 403 when the member is not in it. */
    private static JsonObject ownConversation(State state, JsonObject me, String id) {
        JsonObject conversation = state.get("conversations", id, "That conversation no longer exists.");
        if (!conversation.getAsJsonArray("participants").contains(me.get("id"))) {
            throw new ApiServer.ApiError(403, "You are not part of this conversation.");
        }
        return conversation;
    }

    private static String otherId(JsonObject conversation, String id) {
        for (JsonElement p : conversation.getAsJsonArray("participants")) {
            if (!p.getAsString().equals(id)) {
                return p.getAsString();
            }
        }
        return id;
    }

    /** A member as a conversation shows them: the public account plus participantType. */
    private static JsonObject participant(State state, String accountId) {
        JsonObject account = state.publicAccount(state.get("accounts", accountId, "That member no longer exists."));
        account.addProperty("participantType", "account");
        return account;
    }

    private static long lastActivity(JsonObject conversation) {
        JsonArray messages = conversation.getAsJsonArray("messages");
        return messages.size() == 0 ? 0 : messages.get(messages.size() - 1).getAsJsonObject().get("timestamp").getAsLong();
    }

    private static JsonObject timestamp(long seconds) {
        JsonObject timestamp = new JsonObject();
        timestamp.addProperty("sec", seconds);
        timestamp.addProperty("usec", 0);
        return timestamp;
    }
}
