package app.platform;

import android.content.Context;

/**
 * Provides integer values by string key.
 */
public interface IntProvider {

    /**
     * Returns the integer value associated with the given key.
     *
     * @param context the Android context
     * @param key     the lookup key string
     * @return the integer value
     */
    int getInt(Context context, String key);

    /**
     * Returns the integer value associated with the given key,
     * with an additional flag.
     *
     * @param context the Android context
     * @param key     the lookup key string
     * @param flag    an additional flag
     * @return the integer value
     */
    int getIntWithFlag(Context context, String key, boolean flag);
}
