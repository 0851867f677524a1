// Stand-in for the outside analytics library's local store: records by app id, usable once it is
// initialized. Used by the analytics jobs (kinds 0 to 2) of OpcodeTask.
package runtime.ops;

import java.util.HashMap;

public class DataStore {
    public final HashMap<String, Object> records = new HashMap<>();
    public boolean initialized;

    /**
     * The record stored under key, or null.
     */
    public Object query(String key) {
        return records.get(key);
    }
}
