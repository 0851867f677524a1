// Stand-in for the outside analytics library's service that OpcodeTask's analytics jobs reach
// through Owner.service: its store, made ready on first use.
package runtime.ops;

public class AnalyticsService {
    public final DataStore store = new DataStore();

    /**
     * Initializes the store if it is not yet.
     */
    public void ensureReady() {
        store.initialized = true;
    }

    /**
     * The stored record of the app with this id, or null.
     */
    public Object resolve(String id) {
        return store.query(id);
    }
}
