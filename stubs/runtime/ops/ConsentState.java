// Stand-in for the outside analytics library's consent state: for each consent type, granted,
// denied or not set. A type counts as allowed unless it is denied.
package runtime.ops;

import java.util.EnumMap;

public class ConsentState {
    public final EnumMap<ConsentType, Boolean> granted = new EnumMap<>(ConsentType.class);
    public final int priority;

    public ConsentState(int priority) {
        this.priority = priority;
    }

    /**
     * Reads a setting of the form "G1" followed by one character per consent type in
     * ConsentType order: '1' granted, '0' denied, anything else not set. Any other text sets
     * nothing.
     */
    public static ConsentState parse(String setting, int priority) {
        ConsentState state = new ConsentState(priority);
        if (setting != null && setting.startsWith("G1")) {
            ConsentType[] types = ConsentType.values();
            for (int i = 0; i < types.length && i + 2 < setting.length(); i++) {
                char c = setting.charAt(i + 2);
                if (c == '1') {
                    state.granted.put(types[i], Boolean.TRUE);
                } else if (c == '0') {
                    state.granted.put(types[i], Boolean.FALSE);
                }
            }
        }
        return state;
    }

    public boolean allows(ConsentType type) {
        return !Boolean.FALSE.equals(granted.get(type));
    }
}
