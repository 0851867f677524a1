// Stand-in for the outside JSON library's array; it hands on to the platform's org.json array.
package app.json;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArray {
    public final JSONArray json;

    /**
     * Reads one array from the tokener; text that is not a JSON array throws.
     */
    public JsonArray(JsonTokener tokener) throws JsonException {
        try {
            this.json = new JSONArray(tokener.tokener);
        } catch (JSONException e) {
            throw new JsonException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
