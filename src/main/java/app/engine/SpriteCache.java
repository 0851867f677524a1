package app.engine;

/**
 * A sprite kept in SpriteCache.cache under its slot. The table (32 buckets, kind 3) is made afresh
 * when the game is entered (GameSession) and on logout (AudioResetter.resetState); the cache reset
 * of ScriptOpcodes empties it, and SpriteSlot.releaseSlot unlinks one entry. sprites is let go of
 * by the full client reset (ClientReset.resetState).
 */
public final class SpriteCache extends LinkedNode {

	public static Cache.LruCache cache;

	public static Pixmap[] sprites;
}
