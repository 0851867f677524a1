// Stand-in for the outside JSON library's object; it hands on to the platform's org.json object.
package app.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonObject {
    public final JSONObject json;

    public JsonObject() {
        this.json = new JSONObject();
    }

    /**
     * Parses source, which must be one JSON object; anything else throws.
     */
    public JsonObject(String source) throws JsonException {
        try {
            this.json = new JSONObject(source);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    /**
     * Sets key to value (a JsonArray or JsonObject is stored as its JSON); a null key or a
     * non-finite number throws.
     */
    public JsonObject put(String key, Object value) throws JsonException {
        if (value instanceof JsonArray) {
            value = ((JsonArray) value).json;
        } else if (value instanceof JsonObject) {
            value = ((JsonObject) value).json;
        }
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
        return this;
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
