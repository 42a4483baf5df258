/*
 * Part of the API stand-in (see ApiServer): start-up and session endpoints: version check,
 * login, token refresh, log upload, push-token registration and the profile photo.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

final class StartEndpoints {
    private StartEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("GET", "/mobile/android/check-for-update", req -> {
            JsonObject data = new JsonObject();
            String minimum = state.root.get("minimumAppVersion").getAsString();
            data.addProperty("forceUpdate", compareVersions(req.param("appVersion", "0"), minimum) < 0);
            JsonObject answer = new JsonObject();
            answer.add("data", data);
            return answer;
        });

        s.route("POST", "/api-login", req -> {
            String email = req.required("email", "Please enter your email address.");
            String password = req.required("password", "Please enter your password.");
            JsonObject account = state.findBy("accounts", "email", email.trim());
            if (account == null || !account.get("password").getAsString().equals(password)) {
                throw new ApiServer.ApiError(400, "The email address or password you entered is incorrect.");
            }
            return login(state, account);
        });

        s.route("POST", "/api-refresh-token", req -> {
            JsonObject account = state.find("accounts", req.param("accountId", ""));
            if (account == null || !account.has("loginToken")
                    || !account.get("loginToken").getAsString().equals(req.param("loginToken"))
                    || !account.get("seriesToken").getAsString().equals(req.param("seriesToken"))) {
                throw new ApiServer.ApiError(401, "Your session has expired. Please log in again.");
            }
            return session(state, account);
        });

        s.route("POST", "/log/create", req -> {
            JsonObject entry = new JsonObject();
            for (String key : new String[]{"type", "message", "context", "userId", "accountId"}) {
                entry.addProperty(key, req.param(key));
            }
            state.list("logs").add(entry);
            return new JsonObject();
        });

        s.route("POST", "/account/gcm/register-device-token", req -> {
            JsonObject me = req.me();
            if (!me.has("deviceTokens")) {
                me.add("deviceTokens", new JsonArray());
            }
            JsonArray tokens = me.getAsJsonArray("deviceTokens");
            tokens.remove(new JsonPrimitive(req.param("oldDeviceToken", "")));
            JsonPrimitive token = new JsonPrimitive(req.required("deviceToken", "No device token."));
            if (!tokens.contains(token)) {
                tokens.add(token);
            }
            return state.answer(me, null);
        });

        s.route("POST", "/account/gcm/unregister-device-token", req -> {
            JsonObject me = req.me();
            if (me.has("deviceTokens")) {
                me.getAsJsonArray("deviceTokens").remove(new JsonPrimitive(req.param("deviceToken", "")));
            }
            return state.answer(me, null);
        });
    }

    /** A fresh session for the member: new login and series tokens, then session(). */
    static JsonObject login(State state, JsonObject account) {
        account.addProperty("loginToken", State.newToken());
        account.addProperty("seriesToken", State.newToken());
        return session(state, account);
    }

    /** LoginDataOAuth: data {account, accountExtras, tokens, userId} plus the external block. */
    static JsonObject session(State state, JsonObject account) {
        JsonObject data = new JsonObject();
        data.add("account", state.publicAccount(account));
        data.add("accountExtras", account.has("accountExtras") ? account.get("accountExtras") : new JsonObject());
        data.addProperty("accessToken", state.issueAccessToken(account));
        data.addProperty("loginToken", account.get("loginToken").getAsString());
        data.addProperty("seriesToken", account.get("seriesToken").getAsString());
        data.addProperty("userId", account.get("userId").getAsString());
        data.add("capabilities", new JsonArray());
        JsonObject answer = state.answer(account, data);
        answer.addProperty("sessionId", State.newToken());
        return answer;
    }

    /** Compares dotted version numbers part by part ("3.11.14" > "3.9"). */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String part) {
        String digits = part.replaceAll("\\D.*", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
