package app.platform;

import android.content.Context;

/**
 * Factory for creating {@link ClientState} instances.
 */
public interface SessionFactory {

    /**
     * Opens a new client session with the given configuration.
     *
     * @param context     the Android context
     * @param label       a label for the session
     * @param intProvider provider of integer values
     * @return a {@link ClientState} instance
     */
    ClientState open(Context context, String label, IntProvider intProvider);
}
