// Stand-in for the outside JSON library's tokener (a reader of JSON text); it hands on to the
// platform's org.json tokener.
package app.json;

import org.json.JSONTokener;

public class JsonTokener {
    public final JSONTokener tokener;

    public JsonTokener(String source) {
        this.tokener = new JSONTokener(source);
    }
}
