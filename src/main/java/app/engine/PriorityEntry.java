package app.engine;

/**
 * An entry of the ignore list (NodeCache). Its static codeBase is the client's codebase address,
 * jav_config's "codebase"; the world list and other web addresses are read against it.
 */
public final class PriorityEntry extends CacheEntry2 {

	public static String codeBase;
}
