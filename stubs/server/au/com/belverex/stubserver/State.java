/*
 * Part of the API stand-in (see ApiServer): the server's state in memory, seeded from a JSON file.
 * Records are kept as JSON objects in the shape the app's api/data classes read.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class State {
    public final JsonObject root;
    /** The server's own address, for the image URLs it hands out. */
    public String baseUrl = "";
    /** While set, the API is down for maintenance: every request gets a 503. */
    public volatile boolean maintenance;
    /** accessToken -> account id */
    private final Map<String, String> accessTokens = new HashMap<>();
    private int nextId = 1000;

    private State(JsonObject root) {
        this.root = root;
    }

    public static State load(String seedFile) throws IOException {
        String json = new String(Files.readAllBytes(Paths.get(seedFile)), StandardCharsets.UTF_8);
        return new State(JsonParser.parseString(json).getAsJsonObject());
    }

    /** A top-level list of the seed (accounts, posts, ...), created empty when missing. */
    public JsonArray list(String name) {
        if (!root.has(name)) {
            root.add(name, new JsonArray());
        }
        return root.getAsJsonArray(name);
    }

    public JsonObject find(String listName, String id) {
        for (JsonElement e : list(listName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("id") && o.get("id").getAsString().equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** Like find, but a 404 with the message when there is no such record. */
    public JsonObject get(String listName, String id, String message) {
        JsonObject o = find(listName, id);
        if (o == null) {
            throw new ApiServer.ApiError(404, message);
        }
        return o;
    }

    public JsonObject findBy(String listName, String field, String value) {
        for (JsonElement e : list(listName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && !o.get(field).isJsonNull() && o.get(field).getAsString().equalsIgnoreCase(value)) {
                return o;
            }
        }
        return null;
    }

    public String newId() {
        return String.valueOf(nextId++);
    }

    public static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public String issueAccessToken(JsonObject account) {
        String token = newToken();
        accessTokens.put(token, account.get("id").getAsString());
        return token;
    }

    public void revokeAccessTokens(String accountId) {
        accessTokens.values().removeIf(accountId::equals);
    }

    public JsonObject accountForToken(String token) {
        String id = token == null ? null : accessTokens.get(token);
        return id == null ? null : find("accounts", id);
    }

    /** The account as other members and the app see it: no password or server-only fields. */
    public JsonObject publicAccount(JsonObject account) {
        JsonObject copy = account.deepCopy();
        if (!copy.has("avatar")) {
            copy.add("avatar", image("avatar-" + account.get("id").getAsString()));
        }
        JsonObject suburb = account.has("suburbId") ? find("suburbs", account.get("suburbId").getAsString()) : null;
        if (!copy.has("nearbySuburbs") && suburb != null && suburb.has("nearby")) {
            JsonArray nearby = new JsonArray();
            for (JsonElement id : suburb.getAsJsonArray("nearby")) {
                JsonObject other = find("suburbs", id.getAsString());
                JsonObject item = new JsonObject();
                item.addProperty("id", other.get("id").getAsString());
                item.addProperty("name", other.get("name").getAsString());
                nearby.add(item);
            }
            copy.add("nearbySuburbs", nearby);
        }
        copy.remove("password");
        copy.remove("loginToken");
        copy.remove("seriesToken");
        copy.remove("deviceTokens");
        copy.remove("verificationCode");
        // Profile details: only get-account-lookup-data gives them, as privacy allows (ProfileEndpoints).
        for (String key : new String[]{"about", "privacy", "fixedPhoneNumber", "mobilePhoneNumber", "newRelationships",
                "children", "pets", "facebookAccessToken", "avatarCrop"}) {
            copy.remove(key);
        }
        return copy;
    }

    /** An image record {small, medium, original} served by this server (see ApiServer /images). */
    public JsonObject image(String name) {
        JsonObject image = new JsonObject();
        String url = baseUrl + "images/" + name + ".png";
        image.addProperty("small", url);
        image.addProperty("medium", url);
        image.addProperty("original", url);
        return image;
    }

    /**
     * The "external" block every answer to a signed-in member carries: the account, counters,
     * categories and the API version (ExtraDataHandler saves it into Preferences).
     */
    public JsonObject external(JsonObject me) {
        JsonObject external = new JsonObject();
        external.addProperty("version", root.get("apiVersion").getAsString());
        external.add("categories", categoryMap("categories"));
        external.add("eventCategories", categoryMap("eventCategories"));
        if (me != null) {
            external.add("account", publicAccount(me));
            external.add("accountExtras", me.has("accountExtras") ? me.get("accountExtras") : new JsonObject());
            external.addProperty("inboxCount", count("conversations", me, "unreadBy"));
            external.addProperty("notificationsCount", count("notifications", me, "unreadBy"));
            JsonObject counters = new JsonObject();
            counters.addProperty("ngb", FeedEndpoints.newNeighbours(this, me));
            counters.addProperty("lfm", FeedEndpoints.newLeadsForumPosts(this, me));
            external.add("counters", counters);
            if (root.has("config")) {
                external.add("config", root.get("config"));
            }
        }
        return external;
    }

    /** Records of a list whose array field holds the member's id (e.g. who has not read them). */
    private int count(String listName, JsonObject me, String field) {
        int n = 0;
        String id = me.get("id").getAsString();
        for (JsonElement e : list(listName)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(field) && o.getAsJsonArray(field).contains(new com.google.gson.JsonPrimitive(id))) {
                n++;
            }
        }
        return n;
    }

    private JsonObject categoryMap(String listName) {
        JsonObject items = new JsonObject();
        for (JsonElement e : list(listName)) {
            JsonObject c = e.getAsJsonObject();
            items.add(c.get("_id").getAsString(), c);
        }
        JsonObject map = new JsonObject();
        map.add("items", items);
        return map;
    }

    /** An answer with the external block: {message?, sessionId?, external, data?}. */
    public JsonObject answer(JsonObject me, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.add("external", external(me));
        if (data != null) {
            answer.add("data", data);
        }
        return answer;
    }
}
