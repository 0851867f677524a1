// Stand-in for the outside layout library's parsed array of values; valueAt(i) is the i-th value
// as a number. It hands on to the platform's org.json array.
package parsing;

import org.json.JSONArray;
import org.json.JSONException;

public class Expression {
    public final JSONArray values;

    public Expression(JSONArray values) {
        this.values = values;
    }

    /**
     * The value at index as a number; a missing index or a value that is not a number throws.
     */
    public double valueAt(int index) {
        try {
            return values.getDouble(index);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
