/*
 * Part of the API stand-in (see ApiServer): address verification: location, letter, phone call, code.
 */
package au.com.belverex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Random;

final class VerificationEndpoints {
    /** A location at most this far from the address's point, in metres, counts as at home. */
    static final double AT_HOME_METRES = 200;

    private static final Random RANDOM = new Random();

    private VerificationEndpoints() {
    }

    static void register(ApiServer s) {
        State state = s.state;

        // GeolocationVerificationData: data {verified}; a refusal carries a message.
        s.route("POST", "/account/geolocation-verification", req -> {
            JsonObject me = unverified(req.me());
            double lat = number(req.required("lat", "Your location was not sent."));
            double lon = number(req.required("lon", "Your location was not sent."));
            JsonObject address = me.has("addressId") ? state.find("addresses", me.get("addressId").getAsString()) : null;
            if (address == null || !address.has("lat") || !address.has("lng")) {
                throw new ApiServer.ApiError(400, "We can't place your address on the map. Please choose another way to verify.");
            }
            double metres = metres(lat, lon, address.get("lat").getAsDouble(), address.get("lng").getAsDouble());
            boolean atHome = metres <= AT_HOME_METRES;
            if (atHome) {
                verify(me);
            }
            JsonObject data = new JsonObject();
            data.addProperty("verified", atHome);
            JsonObject answer = state.answer(me, data);
            if (!atHome) {
                answer.addProperty("message", "You are " + Math.round(metres) + " m from your address. Please try again when you are at home.");
            }
            return answer;
        });

        // A letter with the member's code goes to the address; the account shows the step.
        s.route("POST", "/postcard/send-for-verification", req -> {
            JsonObject me = unverified(req.me());
            JsonObject letter = new JsonObject();
            letter.addProperty("id", state.newId());
            letter.addProperty("accountId", me.get("id").getAsString());
            letter.addProperty("address", me.has("formattedAddress") ? me.get("formattedAddress").getAsString() : null);
            letter.addProperty("code", code(me));
            state.list("letters").add(letter);
            me.addProperty("verificationStep", "letterVerificationSentStep");
            return state.answer(me, null);
        });

        // CallVerificationData: data [{number}], the home phone listed for the member's address.
        s.route("POST", "/account/phone-lookup", req -> {
            JsonObject me = unverified(req.me());
            JsonArray numbers = new JsonArray();
            String number = phone(me);
            if (number != null) {
                JsonObject item = new JsonObject();
                item.addProperty("number", number);
                numbers.add(item);
            }
            return state.answer(me, numbers);
        });

        // The server rings the home phone and reads out the member's code.
        s.route("POST", "/account/landline-verification-request", req -> {
            JsonObject me = unverified(req.me());
            String number = phone(me);
            if (number == null) {
                throw new ApiServer.ApiError(400, "We have no home phone number for your address. Please choose another way to verify.");
            }
            JsonObject call = new JsonObject();
            call.addProperty("id", state.newId());
            call.addProperty("accountId", me.get("id").getAsString());
            call.addProperty("number", number);
            call.addProperty("code", code(me));
            state.list("calls").add(call);
            return state.answer(me, null);
        });

        // The code from the letter or the call.
        s.route("POST", "/account/verification", req -> {
            JsonObject me = unverified(req.me());
            String code = req.required("verificationCode", "Please enter your verification code.").trim();
            if (!me.has("verificationCode") || !me.get("verificationCode").getAsString().equals(code)) {
                throw new ApiServer.ApiError(400, "That verification code is not correct.");
            }
            verify(me);
            return state.answer(me, null);
        });
    }

    private static JsonObject unverified(JsonObject me) {
        if (me.has("verificationStatus") && "verified".equals(me.get("verificationStatus").getAsString())) {
            throw new ApiServer.ApiError(400, "Your address is already verified.");
        }
        return me;
    }

    /** Every later answer's external account carries the status. */
    private static void verify(JsonObject me) {
        me.addProperty("verificationStatus", "verified");
        me.remove("verificationStep");
        me.remove("verificationCode");
    }

    /** The member's code, made when the member has none yet. */
    private static String code(JsonObject me) {
        if (!me.has("verificationCode")) {
            me.addProperty("verificationCode", String.valueOf(1000 + RANDOM.nextInt(9000)));
        }
        return me.get("verificationCode").getAsString();
    }

    private static String phone(JsonObject me) {
        JsonElement extras = me.get("accountExtras");
        if (extras == null || !extras.isJsonObject() || !extras.getAsJsonObject().has("sensisPhoneNumber")) {
            return null;
        }
        return extras.getAsJsonObject().get("sensisPhoneNumber").getAsString();
    }

    private static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            throw new ApiServer.ApiError(400, "Your location was not understood.");
        }
    }

    /** Great-circle distance between two points, in metres. */
    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
