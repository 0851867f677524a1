package app.engine;

import app.engine.Cache.LruCache;

/**
 * An enum definition (config group 8), decoded by ObjectDefinition.loadConfigDefinition: count
 * keys mapped to strings (names) or ints (values), with the key and value type characters and a
 * default of each kind for keys that are not listed.
 */
public final class ElementState extends BaseWidget {
	public static final LruCache cache = new LruCache(64, 2);
	public static FileLoader store;

	/** The key type and value type characters; 's' (115) marks strings. */
	public char firstChar;
	public char secondChar;
	/** The string and int returned for a key that is not listed. */
	public String label;
	public int value;
	public int count;
	public int[] keys;
	public String[] names;
	public int[] values;
}
