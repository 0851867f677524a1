// Stand-in for the outside analytics library's controller, the context of OpcodeTask's analytics
// job of kind 2: the stored consent and the app profile of each app id, and its log.
package runtime.ops;

import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class Controller {
    public final HashMap<String, ConsentState> consents = new HashMap<>();
    public final HashMap<String, Profile> profiles = new HashMap<>();
    private final Logger logger = new Logger();

    public static void requireInitialized(DataStore store) {
        if (!store.initialized) {
            throw new IllegalStateException("Component not initialized");
        }
    }

    /**
     * The stored consent of the app, or a state with nothing set.
     */
    public ConsentState getConsent(String id) {
        ConsentState state = consents.get(id);
        return state != null ? state : new ConsentState(100);
    }

    /**
     * The profile of the sender's app, made with a new app instance id the first time.
     */
    public Profile loadProfile(PacketSender sender) {
        Profile profile = profiles.get(sender.id);
        if (profile == null) {
            profile = new Profile(UUID.randomUUID().toString().replace("-", ""));
            profiles.put(sender.id, profile);
        }
        return profile;
    }

    public Logger logger() {
        return logger;
    }

    public static final class Profile {
        private final String appInstanceId;

        public Profile(String appInstanceId) {
            this.appInstanceId = appInstanceId;
        }

        public String getAppInstanceId() {
            return appInstanceId;
        }
    }

    public static final class Logger {
        public final Channel info = new Channel(Log.INFO);
    }

    public static final class Channel {
        public final int level;

        public Channel(int level) {
            this.level = level;
        }

        public void log(String message) {
            Log.println(level, "Analytics", message);
        }
    }
}
