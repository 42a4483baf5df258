/*
 * Part of the API stand-in (see ApiServer): profiles: details, edits, member feeds, groups, avatar, Facebook.
 *
 * Profile data lives on the account record: about {aBitAboutMe, originallyFrom, ...,
 * residentSince}, residenceSince (yyyy-MM-dd), fixedPhoneNumber, mobilePhoneNumber, privacy
 * {shareLastName, publicEmail, homePhoneSharing, mobileSharing, profileSharing,
 * shareStreetNumber} (1 or 0), newRelationships, children, pets, avatar, facebookAccessToken.
 * detailsView gives AccountDetails as the viewer may see it: private fields are left out.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class ProfileEndpoints {
    static final int FEED_PAGE_SIZE = 10;
    static final int GROUPS_PAGE_SIZE = 5;

    /** The about keys update-profile takes (AccountAbout's serialized names). */
    private static final String[] ABOUT_KEYS = {"aBitAboutMe", "originallyFrom", "whatIdoForWork", "whatIdoForFun",
            "iVolunteerWith", "favouriteThingsToDo", "onTheWeekendYouCanFindMe", "changeSuburb"};

    private ProfileEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("GET", "/account/get-account-lookup-data", req -> {
            JsonObject me = req.me();
            String accountId = req.param("accountId", me.get("id").getAsString());
            JsonObject account = state.get("accounts", accountId, "This member could not be found.");
            return state.answer(me, detailsView(state, account, me));
        });

        s.route("POST", "/account/update-profile", req -> {
            JsonObject me = req.me();
            updateProfile(state, req, me);
            return state.answer(me, new JsonPrimitive(true));
        });

        s.route("POST", "/photo/save-avatar", req -> {
            JsonObject me = req.me();
            String url = req.required("s3tmpphoto", "Please choose a photo.");
            JsonObject upload = state.findBy("uploads", "url", url);
            if (upload == null || !upload.get("accountId").getAsString().equals(me.get("id").getAsString())) {
                throw new ApiServer.ApiError(400, "The photo could not be found. Please upload it again.");
            }
            for (String key : new String[]{"x", "y", "w", "h"}) {
                if (!req.param(key, "").matches("\\d+")) {
                    throw new ApiServer.ApiError(400, "The photo could not be cropped.");
                }
            }
            JsonObject avatar = new JsonObject();
            avatar.addProperty("small", url);
            avatar.addProperty("medium", url);
            avatar.addProperty("original", url);
            me.add("avatar", avatar);
            JsonObject crop = new JsonObject();
            for (String key : new String[]{"x", "y", "w", "h"}) {
                crop.addProperty(key, Integer.parseInt(req.param(key)));
            }
            me.add("avatarCrop", crop);
            return state.answer(me, null);
        });

        s.route("POST", "/account/connect-facebook", req -> {
            JsonObject me = req.me();
            String token = req.required("accessToken", "Facebook did not sign you in. Please try again.");
            for (JsonElement e : state.list("accounts")) {
                JsonObject other = e.getAsJsonObject();
                if (other != me && token.equals(str(other, "facebookAccessToken"))) {
                    throw new ApiServer.ApiError(400, "This Facebook account is already connected to another member.");
                }
            }
            me.addProperty("facebookAccessToken", token);
            return state.answer(me, null);
        });

        // The member's groups, with those the viewer shares; next pages through "start".
        s.route("GET", "/account/{accountId}/groups", req -> {
            JsonObject me = req.me();
            JsonObject account = state.get("accounts", req.path("accountId"), "This member could not be found.");
            String accountId = account.get("id").getAsString();
            List<JsonObject> groups = new ArrayList<>();
            int common = 0;
            for (JsonElement e : state.list("groups")) {
                JsonObject group = e.getAsJsonObject();
                if (group.getAsJsonArray("memberIds").contains(new JsonPrimitive(accountId))) {
                    groups.add(group);
                    if (group.getAsJsonArray("memberIds").contains(me.get("id"))) {
                        common++;
                    }
                }
            }
            int start = Integer.parseInt(req.param("start", "0"));
            int end = Math.min(groups.size(), start + GROUPS_PAGE_SIZE);
            JsonArray items = new JsonArray();
            for (JsonObject group : groups.subList(Math.min(start, end), end)) {
                items.add(groupView(state, group, accountId));
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.addProperty("next", end < groups.size() ? "/account/" + accountId + "/groups?start=" + end : null);
            data.addProperty("accountGroupsCount", groups.size());
            data.addProperty("commonGroupsCount", common);
            return state.answer(me, data);
        });

        // The most popular groups of the member's suburb, pageSize of them (the app asks for the
        // top two with start=2, pageSize=2).
        s.route("GET", "/groups/popular", req -> {
            JsonObject me = req.me();
            List<JsonObject> groups = new ArrayList<>();
            for (JsonElement e : state.list("groups")) {
                JsonObject group = e.getAsJsonObject();
                if (str(group, "suburbId").equals(str(me, "suburbId")) && group.get("active").getAsBoolean()) {
                    groups.add(group);
                }
            }
            groups.sort((a, b) -> b.getAsJsonArray("memberIds").size() - a.getAsJsonArray("memberIds").size());
            int size = Integer.parseInt(req.param("pageSize", "2"));
            JsonArray items = new JsonArray();
            for (JsonObject group : groups.subList(0, Math.min(size, groups.size()))) {
                items.add(groupView(state, group, null));
            }
            JsonObject data = new JsonObject();
            data.add("items", items);
            data.add("next", null);
            return state.answer(me, data);
        });

        // A member's posts or replies (/account/{accountId}/{item}) the viewer may see, newest
        // first; later pages are POSTed to the "next" link.
        for (String item : new String[]{"posts", "recent-replies"}) {
            ApiServer.Handler feed = req -> memberFeed(state, req, item);
            s.route("GET", "/account/{accountId}/" + item, feed);
            s.route("POST", "/account/{accountId}/" + item, feed);
        }
    }

    private static JsonObject memberFeed(State state, ApiServer.Req req, String item) {
        JsonObject me = req.me();
        JsonObject account = state.get("accounts", req.path("accountId"), "This member could not be found.");
        String accountId = account.get("id").getAsString();
        boolean replies = item.equals("recent-replies");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : state.list(replies ? "replies" : "posts")) {
            JsonObject o = e.getAsJsonObject();
            JsonObject post = replies ? state.find("posts", o.get("postId").getAsString()) : o;
            if (o.get("accountId").getAsString().equals(accountId) && post != null && visible(state, post, me)) {
                found.add(o);
            }
        }
        found.sort((a, b) -> Long.compare(b.getAsJsonObject("timestamp").get("sec").getAsLong(),
                a.getAsJsonObject("timestamp").get("sec").getAsLong()));
        int start = Integer.parseInt(req.param("start", "0"));
        int size = Integer.parseInt(req.param("pageSize", String.valueOf(FEED_PAGE_SIZE)));
        int end = Math.min(found.size(), start + size);
        JsonArray items = new JsonArray();
        for (JsonObject o : found.subList(Math.min(start, end), end)) {
            items.add(replies ? PostEndpoints.replyView(state, o, me) : PostEndpoints.postView(state, o, me));
        }
        JsonObject data = new JsonObject();
        data.add("items", items);
        data.addProperty("next", end < found.size()
                ? "/account/" + accountId + "/" + item + "?start=" + end + "&pageSize=" + size : null);
        return state.answer(me, data);
    }

    /** Others see a member's posts made to their suburb, or to a group they are in. */
    private static boolean visible(State state, JsonObject post, JsonObject me) {
        if (post.get("accountId").getAsString().equals(me.get("id").getAsString())) {
            return true;
        }
        if (post.has("groupId")) {
            JsonObject group = state.find("groups", post.get("groupId").getAsString());
            return group != null && group.getAsJsonArray("memberIds").contains(me.get("id"));
        }
        JsonPrimitive mine = new JsonPrimitive(str(me, "suburbId"));
        return str(post, "suburbId").equals(mine.getAsString())
                || (post.has("recipientSuburbIds") && post.getAsJsonArray("recipientSuburbIds").contains(mine));
    }

    /** AccountDetails of the account as the viewer (me) may see it. */
    static JsonObject detailsView(State state, JsonObject account, JsonObject me) {
        String accountId = account.get("id").getAsString();
        String myId = me.get("id").getAsString();
        boolean own = accountId.equals(myId);
        JsonObject privacy = privacy(account);
        JsonObject view = state.publicAccount(account);
        for (String key : new String[]{"welcomedBy", "joinedDaysAgo", "formattedAddress", "formattedAddressShort", "addressId",
                "userId", "accountExtras", "email"}) {
            view.remove(key);
        }
        if (own || privacy.get("shareStreetNumber").getAsInt() == 1) {
            view.addProperty("fullFormattedAddress", str(account, "formattedAddress"));
        } else {
            view.addProperty("fullFormattedAddress", str(account, "formattedAddressShort") + ", " + str(account, "suburbName"));
        }
        if (!own && privacy.get("shareLastName").getAsInt() != 1) {
            String last = str(account, "lastName");
            view.remove("lastName");
            view.addProperty("name", str(account, "firstName") + (last.isEmpty() ? "" : " " + last.charAt(0) + "."));
        }
        if (own || privacy.get("publicEmail").getAsInt() == 1) {
            view.addProperty("email", str(account, "email"));
        }
        if (own || privacy.get("homePhoneSharing").getAsInt() == 1) {
            view.addProperty("fixedPhoneNumber", str(account, "fixedPhoneNumber"));
        }
        if (own || privacy.get("mobileSharing").getAsInt() == 1) {
            view.addProperty("mobilePhoneNumber", str(account, "mobilePhoneNumber"));
        }
        view.add("privacy", privacy);
        view.add("about", account.has("about") ? account.get("about").deepCopy() : new JsonObject());
        for (String key : new String[]{"newRelationships", "children", "pets"}) {
            view.add(key, account.has(key) ? account.get(key).deepCopy() : new JsonArray());
        }
        if (!view.has("interestIds")) {
            view.add("interestIds", new JsonArray());
        }
        if (!view.has("isStaffMember")) {
            view.addProperty("isStaffMember", false);
        }
        JsonArray welcomedBy = account.has("welcomedBy") ? account.getAsJsonArray("welcomedBy") : new JsonArray();
        view.addProperty("isWelcomed", welcomedBy.contains(new JsonPrimitive(myId)));
        view.addProperty("relation", relation(state, account, me));
        long days = account.has("joinedDaysAgo") ? account.get("joinedDaysAgo").getAsLong() : 365;
        JsonObject joined = new JsonObject();
        joined.addProperty("sec", System.currentTimeMillis() / 1000 - days * 24 * 3600);
        joined.addProperty("usec", 0);
        view.add("dateJoined", joined);
        view.add("counters", counters(state, accountId));
        return view;
    }

    /** Seen from the viewer: own or same suburb, a nearby suburb, or outside the local suburbs. */
    private static String relation(State state, JsonObject account, JsonObject me) {
        String suburbId = str(account, "suburbId");
        String mine = str(me, "suburbId");
        if (suburbId.equals(mine)) {
            return "account-seen-from-same-suburb";
        }
        JsonObject suburb = state.find("suburbs", mine);
        if (suburb != null && suburb.has("nearby") && suburb.getAsJsonArray("nearby").contains(new JsonPrimitive(suburbId))) {
            return "account-seen-from-nearby-suburb";
        }
        return "account-seen-out-of-local-suburb";
    }

    private static JsonObject counters(State state, String accountId) {
        int posts = 0;
        int replies = 0;
        int thanked = 0;
        for (String listName : new String[]{"posts", "replies"}) {
            for (JsonElement e : state.list(listName)) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("accountId").getAsString().equals(accountId)) {
                    if (listName.equals("posts")) {
                        posts++;
                    } else {
                        replies++;
                    }
                    thanked += o.has("thankedBy") ? o.getAsJsonArray("thankedBy").size() : 0;
                }
            }
        }
        JsonObject counters = new JsonObject();
        counters.addProperty("createdPosts", posts);
        counters.addProperty("createdReplies", replies);
        counters.addProperty("thanked", thanked);
        counters.addProperty("invites", 0);
        return counters;
    }

    /** The account's privacy flags, with the defaults (name and profile shared, the rest not). */
    private static JsonObject privacy(JsonObject account) {
        JsonObject privacy = new JsonObject();
        privacy.addProperty("shareLastName", 1);
        privacy.addProperty("publicEmail", 0);
        privacy.addProperty("homePhoneSharing", 0);
        privacy.addProperty("mobileSharing", 0);
        privacy.addProperty("profileSharing", 1);
        privacy.addProperty("shareStreetNumber", 0);
        if (account.has("privacy")) {
            for (String key : account.getAsJsonObject("privacy").keySet()) {
                privacy.add(key, account.getAsJsonObject("privacy").get(key));
            }
        }
        return privacy;
    }

    /**
     * Every edit screen posts its own fields: names and email need additionalPassword; lists come
     * as list[i][field], or the bare list key with "" when emptied.
     */
    private static void updateProfile(State state, ApiServer.Req req, JsonObject me) {
        String firstName = req.param("firstName");
        String lastName = req.param("lastName");
        String email = req.param("email");
        if (firstName != null || lastName != null || email != null) {
            String password = req.param("additionalPassword", "");
            if (!password.equals(me.get("password").getAsString())) {
                throw new ApiServer.ApiError(400, "The password you entered is incorrect.");
            }
        }
        if ((firstName != null && firstName.trim().isEmpty()) || (lastName != null && lastName.trim().isEmpty())) {
            throw new ApiServer.ApiError(400, "Please enter your first and last name.");
        }
        if (email != null) {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new ApiServer.ApiError(400, "Please enter a valid email address.");
            }
            JsonObject other = state.findBy("accounts", "email", email.trim());
            if (other != null && other != me) {
                throw new ApiServer.ApiError(400, "This email address is already in use.");
            }
        }
        String residentSince = req.param("residentSince");
        if (residentSince != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                format.setLenient(false);
                if (format.parse(residentSince).after(new Date())) {
                    throw new ApiServer.ApiError(400, "The date you moved in can't be in the future.");
                }
            } catch (ParseException e) {
                throw new ApiServer.ApiError(400, "Please choose the month and year you moved in.");
            }
        }
        JsonArray relationships = list(req, "newRelationships", new String[]{"firstName", "lastName", "type"}, "firstName", "type");
        JsonArray children = list(req, "children", new String[]{"name", "date"}, "name", "date");
        JsonArray pets = list(req, "pets", new String[]{"name", "type", "breed"}, "name", "type");

        // All checked: now store.
        if (firstName != null) {
            me.addProperty("firstName", firstName.trim());
        }
        if (lastName != null) {
            me.addProperty("lastName", lastName.trim());
        }
        if (firstName != null || lastName != null) {
            me.addProperty("name", str(me, "firstName") + " " + str(me, "lastName"));
        }
        if (email != null) {
            me.addProperty("email", email.trim());
        }
        for (String key : new String[]{"fixedPhoneNumber", "mobilePhoneNumber"}) {
            if (req.param(key) != null) {
                me.addProperty(key, req.param(key));
            }
        }
        JsonObject about = me.has("about") ? me.getAsJsonObject("about") : new JsonObject();
        for (String key : ABOUT_KEYS) {
            if (req.param(key) != null) {
                about.addProperty(key, req.param(key));
            }
        }
        if (residentSince != null) {
            about.addProperty("residentSince", residentSince);
            me.addProperty("residenceSince", residentSince);
        }
        me.add("about", about);
        JsonObject privacy = me.has("privacy") ? me.getAsJsonObject("privacy") : new JsonObject();
        for (String key : new String[]{"shareLastName", "publicEmail", "homePhoneSharing", "mobileSharing", "profileSharing", "shareStreetNumber"}) {
            String value = req.param("privacy[" + key + "]");
            if (value != null) {
                privacy.addProperty(key, value.equals("true") || value.equals("1") ? 1 : 0);
            }
        }
        me.add("privacy", privacy);
        if (relationships != null) {
            me.add("newRelationships", relationships);
        }
        if (children != null) {
            me.add("children", children);
        }
        if (pets != null) {
            me.add("pets", pets);
        }
    }

    /**
     * name[i][field] entries as a list; null when the list is not sent, empty for the bare key.
     * The required fields must not be empty.
     */
    private static JsonArray list(ApiServer.Req req, String name, String[] fields, String... required) {
        if (req.param(name) == null && req.param(name + "[0][" + fields[0] + "]") == null) {
            return null;
        }
        JsonArray items = new JsonArray();
        for (int i = 0; req.param(name + "[" + i + "][" + fields[0] + "]") != null; i++) {
            JsonObject item = new JsonObject();
            for (String field : fields) {
                String value = req.param(name + "[" + i + "][" + field + "]", "");
                if (!value.isEmpty()) {
                    item.addProperty(field, value);
                }
            }
            for (String field : required) {
                if (!item.has(field)) {
                    throw new ApiServer.ApiError(400, "Please fill in the " + field + " of each entry.");
                }
            }
            items.add(item);
        }
        return items;
    }

    /** GroupsData.GroupData; account.dateJoinedGroup is when the given member joined, if given. */
    private static JsonObject groupView(State state, JsonObject group, String accountId) {
        JsonObject view = new JsonObject();
        for (String key : new String[]{"id", "name", "type", "active"}) {
            view.add(key, group.get(key));
        }
        view.addProperty("membersCount", group.getAsJsonArray("memberIds").size());
        view.add("profilePhoto", state.image("group-" + group.get("id").getAsString()));
        if (accountId != null && group.has("joined") && group.getAsJsonObject("joined").has(accountId)) {
            JsonObject joined = new JsonObject();
            joined.addProperty("sec", group.getAsJsonObject("joined").get(accountId).getAsLong());
            joined.addProperty("usec", 0);
            JsonObject account = new JsonObject();
            account.add("dateJoinedGroup", joined);
            view.add("account", account);
        }
        return view;
    }

    private static String str(JsonObject o, String field) {
        return o.has(field) && !o.get(field).isJsonNull() ? o.get(field).getAsString() : "";
    }
}
