/*
 * Part of the API stand-in (see ApiServer): account access: registration, password reset, address look-up.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        s.route("POST", "/account/forgot-password", req -> {
            String email = req.required("email", "Please enter your email address.").trim();
            JsonObject account = state.findBy("accounts", "email", email);
            if (account == null) {
                throw new ApiServer.ApiError(400, "We couldn't find a member with that email address.");
            }
            // Nothing is mailed here, though the answer says so: the reset and its fresh token are
            // only added to the passwordResets list.
            JsonObject reset = new JsonObject();
            reset.addProperty("accountId", account.get("id").getAsString());
            reset.addProperty("email", email);
            reset.addProperty("token", State.newToken());
            state.list("passwordResets").add(reset);
            JsonObject answer = state.answer(null, null);
            answer.addProperty("message", "We have sent you an email with a link to reset your password.");
            return answer;
        });

        // Sign up: a new member at the address step, signed in with fresh tokens (LoginData).
        s.route("POST", "/register-with-no-address", req -> {
            String firstName = req.required("firstName", "Please enter your first name.").trim();
            String lastName = req.required("lastName", "Please enter your last name.").trim();
            String email = req.required("email", "Please enter your email address.").trim();
            String password = req.required("password", "Please enter a password.");
            if (state.findBy("accounts", "email", email) != null) {
                throw new ApiServer.ApiError(400, "An account with this email address already exists.");
            }
            String id = state.newId();
            JsonObject account = new JsonObject();
            account.addProperty("id", id);
            account.addProperty("userId", "u" + id);
            // Type, verification status, first onboarding step, timezone and offset are the same
            // for every new account, whatever the request sends.
            account.addProperty("type", "residential");
            account.addProperty("email", email);
            account.addProperty("password", password);
            account.addProperty("firstName", firstName);
            account.addProperty("lastName", lastName);
            account.addProperty("name", firstName + " " + lastName);
            account.addProperty("gender", Integer.parseInt(req.param("gender", "1")));
            account.addProperty("age", req.param("age", ""));
            account.addProperty("verificationStatus", "unverified");
            account.addProperty("onboardingStep", "addressConfirmation");
            account.addProperty("timezone", "Australia/Sydney");
            account.addProperty("timezoneOffset", 36000);
            account.add("interestIds", new JsonArray());
            state.list("accounts").add(account);
            return StartEndpoints.login(state, account);
        });

        // Address look-up (LookupAddressData): addresses whose text holds the query.
        s.route("GET", "/rightAddress.php", req -> {
            String query = req.param("query", "").trim().toLowerCase(Locale.ENGLISH);
            JsonArray found = new JsonArray();
            for (JsonElement e : state.list("addresses")) {
                JsonObject address = e.getAsJsonObject();
                String text = address.get("formattedAddress").getAsString();
                // An empty query matches no address here, not every one.
                if (query.isEmpty() || !text.toLowerCase(Locale.ENGLISH).contains(query)) {
                    continue;
                }
                int comma = text.indexOf(", ");
                JsonObject row = new JsonObject();
                row.addProperty("RowID", address.get("id").getAsString());
                row.addProperty("Line1", text.substring(0, comma));
                row.addProperty("Line2", text.substring(comma + 2));
                row.addProperty("Suburb", state.find("suburbs", address.get("suburbId").getAsString()).get("name").getAsString());
                found.add(row);
            }
            JsonObject answer = new JsonObject();
            answer.add("data", found);
            return answer;
        });

        s.route("POST", "/register-confirm-address", req -> {
            JsonObject me = req.me();
            JsonObject address = state.find("addresses", req.required("rightAddressId", "Please choose your address from the list."));
            if (address == null) {
                throw new ApiServer.ApiError(400, "Please choose your address from the list.");
            }
            String text = address.get("formattedAddress").getAsString();
            String street = text.substring(0, text.indexOf(", "));
            JsonObject suburb = state.find("suburbs", address.get("suburbId").getAsString());
            me.addProperty("addressId", address.get("id").getAsString());
            me.addProperty("suburbId", suburb.get("id").getAsString());
            me.addProperty("suburbName", suburb.get("name").getAsString());
            me.addProperty("formattedAddress", text);
            // Only the leading house number is dropped: "12/34 Smith St" gives "Smith St".
            me.addProperty("formattedAddressShort", street.replaceFirst("^[0-9/]+ ", ""));
            // The state is always NSW here, whatever suburb the address is in.
            me.addProperty("stateAbbreviation", "NSW");
            me.addProperty("addressPrivacySettings", req.param("addressPrivacySettings", "1"));
            if (req.param("mobile") != null) {
                me.addProperty("mobile", req.param("mobile"));
            }
            me.addProperty("onboardingStep", "verifyNow");
            JsonObject data = new JsonObject();
            data.add("account", state.publicAccount(me));
            return state.answer(me, data);
        });

        // Skip the verify step: on to introduce.
        s.route("POST", "/skip-onboarding-step", req -> {
            JsonObject me = req.me();
            String step = me.has("onboardingStep") ? me.get("onboardingStep").getAsString() : "";
            if (!step.equals("verifyNow") && !step.equals("getStarted")) {
                throw new ApiServer.ApiError(400, "This step can't be skipped.");
            }
            me.addProperty("onboardingStep", "introduceYourself");
            return state.answer(me, null);
        });

        // Introduce: the last step; a member with no onboarding step has finished registering.
        s.route("POST", "/register-introduce", req -> {
            JsonObject me = req.me();
            String residentSince = req.required("residentSince", "Please tell us since when you live here.");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject date = new JsonObject();
            try {
                // The date is read as midnight UTC and kept in seconds: "2015-03-01" gives
                // 1425168000.
                date.addProperty("sec", format.parse(residentSince).getTime() / 1000);
            } catch (ParseException e) {
                throw new ApiServer.ApiError(400, "Please choose a valid date.");
            }
            me.add("residentSinceDate", date);
            me.addProperty("favouriteThingsToDo", req.param("favouriteThingsToDo", ""));
            me.remove("onboardingStep");
            return state.answer(me, null);
        });
    }
}
