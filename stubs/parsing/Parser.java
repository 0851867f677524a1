// Stand-in for the outside layout library's parser of value lists such as "[0, 0, 1, 1]"; it hands
// on to the platform's org.json parser.
package parsing;

import org.json.JSONArray;
import org.json.JSONException;

public class Parser {
    public Expression parse(String source) throws ParseException {
        if (source == null) {
            throw new ParseException("No text to parse");
        }
        try {
            return new Expression(new JSONArray(source));
        } catch (JSONException e) {
            throw new ParseException(e.getMessage());
        }
    }
}
