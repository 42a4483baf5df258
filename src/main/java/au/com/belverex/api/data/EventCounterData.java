/*
 * Adds a Gson deserializer that unwraps an envelope: the object under the top-level "data" key
 * becomes the EventCounterData, not the outer JSON object.
 */
package au.com.belverex.api.data;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class EventCounterData extends Data {
    public static class EventCounterDataDeserilizer implements JsonDeserializer<EventCounterData> {

        @Override
        public EventCounterData deserialize
                (JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            JsonElement dataJson = jsonObject.get("data");
            // A fresh Gson with no registered adapters parses the inner element, so this
            // deserializer is not entered again; a missing "data" key gives a null element and so
            // a null result.
            return new Gson().fromJson(dataJson, EventCounterData.class);
             }
    }
}
