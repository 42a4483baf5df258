/*
 * Part of the API stand-in (see ApiServer): posts and replies: create, edit, read, reply, delete, replies on/off, uploads.
 *
 * A post record in "posts" is PostData-shaped (id, accountId, subject, message, type, postType,
 * postOriginScope, groupId, categories, timestamp, noReplies, attachments,
 * geolocation, extras) plus server-only fields: authorId, suburbId (the author's suburb),
 * recipientSuburbIds, categoryId, leadsForum, thankedBy, favouritedBy. A reply record in "replies"
 * holds id, postId, accountId, message, timestamp and thankedBy. postView and replyView give the
 * answer shapes (through ReactionEndpoints.view).
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class PostEndpoints {
    static final int REPLIES_PAGE_SIZE = 5;
    static final int GROUPS_PAGE_SIZE = 20;

    private PostEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("POST", "/post/create", req -> {
            JsonObject me = req.me();
            JsonObject post = newPost(state, req, me);
            String groupId = req.param("groupId");
            if (groupId != null) {
                toGroup(state, post, me, groupId);
            } else {
                JsonObject category = state.findBy("categories", "_id", req.required("category", "Please choose a category."));
                if (category == null) {
                    throw new ApiServer.ApiError(400, "Please choose a category.");
                }
                setCategory(post, category);
                JsonArray suburbs = new JsonArray();
                for (int i = 0; req.param("recipients[suburbs][" + i + "]") != null; i++) {
                    suburbs.add(req.param("recipients[suburbs][" + i + "]"));
                }
                post.add("recipientSuburbIds", suburbs);
                String leadsForum = req.param("recipients[leadsForum]");
                if (leadsForum != null) {
                    post.addProperty("leadsForum", leadsForum);
                    post.addProperty("postOriginScope", "leads-forum");
                }
            }
            state.list("posts").add(post);
            return state.answer(me, postView(state, post, me));
        });

        s.route("POST", "/group/post/create", req -> {
            JsonObject me = req.me();
            JsonObject post = newPost(state, req, me);
            toGroup(state, post, me, req.required("groupId", "Please choose a group."));
            state.list("posts").add(post);
            return state.answer(me, postView(state, post, me));
        });

        s.route("POST", "/post/{postId}/edit", req -> {
            JsonObject me = req.me();
            JsonObject post = own(me, state.get("posts", req.path("postId"), "This post no longer exists."),
                    "You can only edit your own posts.");
            post.addProperty("subject", req.required("subject", "Please add a subject to your post."));
            post.addProperty("message", req.required("message", "Please write a message."));
            String categoryId = req.param("category");
            if (categoryId != null && !post.has("groupId")) {
                JsonObject category = state.findBy("categories", "_id", categoryId);
                if (category == null) {
                    throw new ApiServer.ApiError(400, "Please choose a category.");
                }
                setCategory(post, category);
            }
            setLocation(post, req);
            JsonArray images = post.getAsJsonObject("attachments").getAsJsonArray("images");
            for (int i = 0; req.param("removedImages[" + i + "]") != null; i++) {
                String url = req.param("removedImages[" + i + "]");
                for (int j = images.size() - 1; j >= 0; j--) {
                    if (images.get(j).getAsJsonObject().get("original").getAsString().equals(url)) {
                        images.remove(j);
                    }
                }
            }
            for (int i = 0; req.param("addedImages[" + i + "]") != null; i++) {
                images.add(imageItem(req.param("addedImages[" + i + "]")));
            }
            return state.answer(me, postView(state, post, me));
        });

        s.route("POST", "/post/{postId}/delete", req -> {
            JsonObject me = req.me();
            JsonObject post = own(me, state.get("posts", req.path("postId"), "This post no longer exists."),
                    "You can only delete your own posts.");
            state.list("posts").remove(post);
            for (JsonObject reply : replies(state, post.get("id").getAsString())) {
                state.list("replies").remove(reply);
            }
            return state.answer(me, null);
        });

        s.route("POST", "/post/{postId}", req -> {
            JsonObject me = req.me();
            return state.answer(me, postView(state, state.get("posts", req.path("postId"), "This post no longer exists."), me));
        });

        s.route("POST", "/post/get-replies/{postId}", req -> {
            JsonObject me = req.me();
            String postId = state.get("posts", req.path("postId"), "This post no longer exists.").get("id").getAsString();
            // Newest page first, each page oldest to newest; next goes further back.
            List<JsonObject> all = replies(state, postId);
            int start = Integer.parseInt(req.param("start", "0"));
            int end = Math.max(0, all.size() - start);
            int begin = Math.max(0, end - REPLIES_PAGE_SIZE);
            JsonArray items = new JsonArray();
            for (JsonObject reply : all.subList(begin, end)) {
                items.add(replyView(state, reply, me));
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.addProperty("next", begin > 0 ? "/post/get-replies/" + postId + "?start=" + (start + REPLIES_PAGE_SIZE) : null);
            return state.answer(me, data);
        });

        s.route("POST", "/post/reply", req -> {
            JsonObject me = req.me();
            JsonObject post = state.get("posts", req.param("postId", ""), "This post no longer exists.");
            if (post.has("noReplies") && post.get("noReplies").getAsBoolean()) {
                throw new ApiServer.ApiError(400, "The author has turned off replies for this post.");
            }
            JsonObject reply = new JsonObject();
            reply.addProperty("id", state.newId());
            reply.addProperty("postId", post.get("id").getAsString());
            reply.addProperty("accountId", me.get("id").getAsString());
            reply.addProperty("message", req.required("message", "Please write a reply."));
            reply.add("timestamp", now());
            reply.add("thankedBy", new JsonArray());
            state.list("replies").add(reply);
            NotificationEndpoints.notify(state, post.get("accountId").getAsString(), "reply-created-on-user-post", me,
                    post.get("id").getAsString(), reply.get("message").getAsString());
            return state.answer(me, replyView(state, reply, me));
        });

        s.route("POST", "/reply/{replyId}/edit", req -> {
            JsonObject me = req.me();
            JsonObject reply = own(me, state.get("replies", req.path("replyId"), "This reply no longer exists."),
                    "You can only edit your own replies.");
            reply.addProperty("message", req.required("message", "Please write a reply."));
            return state.answer(me, null);
        });

        s.route("POST", "/reply/{replyId}/delete", req -> {
            JsonObject me = req.me();
            JsonObject reply = own(me, state.get("replies", req.path("replyId"), "This reply no longer exists."),
                    "You can only delete your own replies.");
            state.list("replies").remove(reply);
            return state.answer(me, null);
        });

        s.route("POST", "/post/block-replies", req -> setNoReplies(state, req, true));

        s.route("POST", "/post/unblock-replies", req -> setNoReplies(state, req, false));

        s.route("POST", "/upload/temp", req -> {
            JsonObject me = req.me();
            byte[] file = req.files.get("file");
            if (file == null || file.length == 0) {
                throw new ApiServer.ApiError(400, "Please choose an image to upload.");
            }
            JsonObject upload = new JsonObject();
            upload.addProperty("id", state.newId());
            upload.addProperty("accountId", me.get("id").getAsString());
            upload.addProperty("size", file.length);
            upload.addProperty("url", state.image("upload-" + upload.get("id").getAsString()).get("original").getAsString());
            state.list("uploads").add(upload);
            JsonObject answer = state.answer(me, null);
            answer.add("data", upload.get("url"));
            return answer;
        });

        ApiServer.Handler myGroups = req -> {
            JsonObject me = req.me();
            List<JsonObject> mine = new ArrayList<>();
            for (JsonElement e : state.list("groups")) {
                if (isMember(e.getAsJsonObject(), me)) {
                    mine.add(e.getAsJsonObject());
                }
            }
            int start = Integer.parseInt(req.param("start", "0"));
            int end = Math.min(mine.size(), start + GROUPS_PAGE_SIZE);
            JsonArray items = new JsonArray();
            for (JsonObject group : mine.subList(Math.min(start, end), end)) {
                items.add(groupView(state, group, me));
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.addProperty("next", end < mine.size() ? "/group/my-groups?start=" + end : null);
            data.addProperty("accountGroupsCount", mine.size());
            return state.answer(me, data);
        };
        s.route("POST", "/group/my-groups", myGroups);
        s.route("GET", "/group/my-groups", myGroups);
    }

    /** The post as the app reads it (PostData): the record plus author, reply count and latest reply. */
    static JsonObject postView(State state, JsonObject post, JsonObject me) {
        JsonObject view = ReactionEndpoints.view(state, post, me);
        JsonObject author = state.find("accounts", post.get("accountId").getAsString());
        if (author != null) {
            view.add("account", state.publicAccount(author));
        }
        List<JsonObject> replies = replies(state, post.get("id").getAsString());
        JsonObject counters = new JsonObject();
        counters.addProperty("replies", replies.size());
        view.add("counters", counters);
        JsonArray meta = new JsonArray();
        if (!replies.isEmpty()) {
            meta.add(replyView(state, replies.get(replies.size() - 1), me));
        }
        view.add("repliesMeta", meta);
        return view;
    }

    /** A reply as the app reads it: a PostData of type "reply" (also read as ReplyData). */
    static JsonObject replyView(State state, JsonObject reply, JsonObject me) {
        JsonObject view = ReactionEndpoints.view(state, reply, me);
        view.addProperty("type", "reply");
        view.addProperty("postType", "reply");
        JsonObject author = state.find("accounts", reply.get("accountId").getAsString());
        if (author != null) {
            view.add("account", state.publicAccount(author));
        }
        return view;
    }

    /** The post's replies, oldest first. */
    static List<JsonObject> replies(State state, String postId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : state.list("replies")) {
            if (e.getAsJsonObject().get("postId").getAsString().equals(postId)) {
                list.add(e.getAsJsonObject());
            }
        }
        list.sort((a, b) -> Long.compare(a.getAsJsonObject("timestamp").get("sec").getAsLong(),
                b.getAsJsonObject("timestamp").get("sec").getAsLong()));
        return list;
    }

    private static JsonObject newPost(State state, ApiServer.Req req, JsonObject me) {
        JsonObject post = new JsonObject();
        post.addProperty("id", state.newId());
        post.addProperty("accountId", me.get("id").getAsString());
        post.addProperty("authorId", me.get("id").getAsString());
        post.addProperty("suburbId", me.get("suburbId").getAsString());
        post.addProperty("type", "post");
        post.addProperty("postType", "regular");
        post.addProperty("postOriginScope", "member");
        post.addProperty("subject", req.required("subject", "Please add a subject to your post."));
        post.addProperty("message", req.required("message", "Please write a message."));
        post.add("timestamp", now());
        post.add("thankedBy", new JsonArray());
        post.add("favouritedBy", new JsonArray());
        post.addProperty("noReplies", false);
        JsonObject attachments = new JsonObject();
        JsonArray images = new JsonArray();
        for (int i = 0; req.param("attachments[images][" + i + "]") != null; i++) {
            images.add(imageItem(req.param("attachments[images][" + i + "]")));
        }
        attachments.add("images", images);
        attachments.add("documents", new JsonArray());
        post.add("attachments", attachments);
        setLocation(post, req);
        return post;
    }

    private static void toGroup(State state, JsonObject post, JsonObject me, String groupId) {
        JsonObject group = state.get("groups", groupId, "This group no longer exists.");
        if (!isMember(group, me)) {
            throw new ApiServer.ApiError(403, "You are not a member of this group.");
        }
        post.addProperty("groupId", groupId);
        post.addProperty("type", "group");
        post.addProperty("postOriginScope", "group");
        JsonObject groupData = new JsonObject();
        groupData.addProperty("id", groupId);
        groupData.addProperty("name", group.get("name").getAsString());
        groupData.addProperty("description", group.get("description").getAsString());
        groupData.addProperty("type", group.get("type").getAsString());
        groupData.add("profilePhoto", state.image("group-" + groupId));
        JsonObject extras = new JsonObject();
        extras.add("groupData", groupData);
        post.add("extras", extras);
    }

    private static void setCategory(JsonObject post, JsonObject category) {
        String id = category.get("_id").getAsString();
        post.addProperty("categoryId", id);
        JsonArray categories = new JsonArray();
        categories.add(id);
        post.add("categories", categories);
    }

    /** geolocation from latitude, longitude and address; none when neither is sent. */
    private static void setLocation(JsonObject post, ApiServer.Req req) {
        post.remove("geolocation");
        String address = req.param("address");
        String latitude = req.param("latitude");
        String longitude = req.param("longitude");
        if (address == null && latitude == null) {
            return;
        }
        JsonObject geolocation = new JsonObject();
        geolocation.addProperty("type", "Point");
        JsonArray coordinates = new JsonArray();
        if (latitude != null && longitude != null) {
            coordinates.add(Double.parseDouble(longitude));
            coordinates.add(Double.parseDouble(latitude));
        }
        geolocation.add("coordinates", coordinates);
        JsonObject properties = new JsonObject();
        properties.addProperty("address", address);
        geolocation.add("properties", properties);
        post.add("geolocation", geolocation);
    }

    private static JsonObject setNoReplies(State state, ApiServer.Req req, boolean off) {
        JsonObject me = req.me();
        JsonObject post = own(me, state.get("posts", req.param("postId", ""), "This post no longer exists."),
                "Only the author can turn replies on or off.");
        post.addProperty("noReplies", off);
        return state.answer(me, null);
    }

    private static JsonObject own(JsonObject me, JsonObject item, String message) {
        if (!item.get("accountId").getAsString().equals(me.get("id").getAsString())) {
            throw new ApiServer.ApiError(403, message);
        }
        return item;
    }

    private static boolean isMember(JsonObject group, JsonObject me) {
        return group.getAsJsonArray("memberIds").contains(me.get("id"));
    }

    private static JsonObject groupView(State state, JsonObject group, JsonObject me) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "name", "type", "active"}) {
            view.add(key, group.get(key));
        }
        view.addProperty("membersCount", group.getAsJsonArray("memberIds").size());
        view.add("profilePhoto", state.image("group-" + group.get("id").getAsString()));
        JsonObject joined = new JsonObject();
        joined.addProperty("sec", group.getAsJsonObject("joined").get(me.get("id").getAsString()).getAsLong());
        joined.addProperty("usec", 0);
        JsonObject account = new JsonObject();
        account.add("dateJoinedGroup", joined);
        view.add("account", account);
        return view;
    }

    private static JsonObject imageItem(String url) {
        JsonObject image = new JsonObject();
        image.addProperty("small", url);
        image.addProperty("medium", url);
        image.addProperty("original", url);
        return image;
    }

    private static JsonObject now() {
        JsonObject timestamp = new JsonObject();
        timestamp.addProperty("sec", System.currentTimeMillis() / 1000);
        timestamp.addProperty("usec", 0);
        return timestamp;
    }
}
