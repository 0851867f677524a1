package app.engine;

/**
 * Client params that only the activity reads from jav_config; the others go straight to the
 * classes that use them.
 */
public final class ClientParams {

	// Param "22", kept as text.
	public static String param22;
}
