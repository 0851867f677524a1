package util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small map from long keys to values that keeps only the most recently used entries, at most
 * the capacity it is made with: the appearance-key ids (PlayerAppearance.keyCache) and the
 * head-icon sprites (GameState.spriteCache).
 */
public final class ClientState {

	private final LinkedHashMap<Long, Object> entries;

	public ClientState(final int capacity) {
		this.entries = new LinkedHashMap<Long, Object>(capacity, 0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Long, Object> eldest) {
				return size() > capacity;
			}
		};
	}

	/** The value kept under key, or null; a hit makes the entry the most recently used. */
	public Object get(long key) {
		return entries.get(key);
	}

	/** Keeps value under key, dropping the least recently used entry when full. */
	public void put(long key, Object value) {
		entries.put(key, value);
	}

	/** Drops every entry (the caches emptied when the game data is let go, ScriptOpcodes). */
	public void clear() {
		entries.clear();
	}
}
