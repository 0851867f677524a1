package androidx.fragment.app;

import java.util.HashMap;

/**
 * The client's start settings, read from the jav_config document by loader.ConfigLoader: the
 * numbered client params ("0" to "28") and the codebase address, all by name in one map.
 */
public final class JavConfig {

	public final HashMap<String, String> params = new HashMap<>();
}
