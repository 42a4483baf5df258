/*
 * Part of the API stand-in (see ApiServer): web pages the app opens (groups, settings, map, help, terms).
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class WebEndpoints {
    private WebEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        // Groups (WebViewApi: /groups, /groups#filter=my, /group/create, /group/{id}[/about|/members]).
        s.route("GET", "/groups", req -> {
            List<String> rows = new ArrayList<>();
            for (JsonElement e : state.list("groups")) {
                JsonObject group = e.getAsJsonObject();
                rows.add(group.get("name").getAsString() + " (" + group.getAsJsonArray("memberIds").size() + " members)");
            }
            return new ApiServer.Page("Groups", rows.isEmpty() ? "No groups yet." : String.join("<br>", rows));
        });
        s.route("GET", "/group/create", req -> new ApiServer.Page("Create a group",
                "Choose a name for your group. Groups already here: " + String.join(", ", groupNames(state)) + "."));
        s.route("GET", "/group/{groupId}", req -> {
            JsonObject group = group(state, req);
            return new ApiServer.Page(group.get("name").getAsString(), group.get("description").getAsString());
        });
        s.route("GET", "/group/{groupId}/about", req -> {
            JsonObject group = group(state, req);
            JsonObject suburb = state.find("suburbs", group.get("suburbId").getAsString());
            return new ApiServer.Page("About " + group.get("name").getAsString(), group.get("description").getAsString()
                    + " A " + group.get("type").getAsString() + " group in " + suburb.get("name").getAsString() + ".");
        });
        s.route("GET", "/group/{groupId}/members", req -> {
            JsonObject group = group(state, req);
            List<String> names = new ArrayList<>();
            for (JsonElement id : group.getAsJsonArray("memberIds")) {
                JsonObject account = state.find("accounts", id.getAsString());
                if (account != null) {
                    names.add(account.get("name").getAsString());
                }
            }
            return new ApiServer.Page("Members of " + group.get("name").getAsString(), String.join("<br>", names));
        });

        // Map and settings (WebViewApi MAP, SETTINGS and the AccountSettings* pages).
        s.route("GET", "/map", req -> {
            List<String> names = new ArrayList<>();
            for (JsonElement e : state.list("suburbs")) {
                names.add(e.getAsJsonObject().get("name").getAsString());
            }
            return new ApiServer.Page("Map", "Suburbs: " + String.join(", ", names) + ".");
        });
        s.route("GET", "/account/settings", req -> new ApiServer.Page("Settings",
                "Account, privacy, email, SMS, notification and local suburb settings."));
        s.route("GET", "/account/settings/{page}", req -> new ApiServer.Page("Settings: " + req.path("page"),
                "Change your " + req.path("page") + " settings here."));

        // The site's documents (TermsActivity; Register's terms and privacy links).
        s.route("GET", "/terms-of-use", req -> new ApiServer.Page("Terms of use",
                "By using the site you agree to treat your neighbours with respect."));
        s.route("GET", "/terms", req -> new ApiServer.Page("Terms of use",
                "By using the site you agree to treat your neighbours with respect."));
        s.route("GET", "/privacy", req -> new ApiServer.Page("Privacy policy",
                "Your address is shown only to verified neighbours."));
        s.route("GET", "/code-of-conduct", req -> new ApiServer.Page("Code of conduct",
                "Be kind, be local, keep it relevant."));
    }

    private static JsonObject group(State state, ApiServer.Req req) {
        return state.get("groups", req.path("groupId"), "This group no longer exists.");
    }

    private static List<String> groupNames(State state) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : state.list("groups")) {
            names.add(e.getAsJsonObject().get("name").getAsString());
        }
        return names;
    }
}
