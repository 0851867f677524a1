package app.engine;

/**
 * The client's codebase address, jav_config's "codebase"; the world list and other web addresses
 * are read against it.
 */
public final class PriorityEntry {

	public static String codeBase;
}
