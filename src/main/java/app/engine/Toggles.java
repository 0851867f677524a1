/*
 * Supplies a cached SceneLoader lookup, plus a parameter reader whose read fills five fields from
 * a stream and whose apply copies them onto a ConfigDefinition.
 */
package app.engine;

public final class Toggles extends ParamSetReader {

    public static SceneLoader getCachedEntry(int spriteId) {
        // Not ready yet; the caller retries later.
        if (MouseSampler.getLoadState(spriteId) != 0) return null;

        // Only non-null loads are cached, so a failed load is retried on the next call.
        Cache.LruCache cache = PathState.cache100b;
        long spriteKey = spriteId;
        SceneLoader cached = (SceneLoader) cache.get(spriteKey);
        if (cached != null) return cached;

        SceneLoader fresh = SceneLoader.load(PathState.primaryCache, PathState.secondaryCache, spriteId);
        if (fresh != null) cache.put(fresh, spriteKey);
        return fresh;
    }

    public boolean asForegroundPanel;
    public byte dataType;
    public byte dataFlag;
    public byte dataMode;
    public byte dataExtra;

    @Override
    public final void apply(ConfigDefinition def) {
        def.flagged = this.asForegroundPanel;
        def.dataType = this.dataType;
        def.dataFlag = this.dataFlag;
        def.dataMode = this.dataMode;
        def.dataExtra = this.dataExtra;
    }

    @Override
    public final void read(Reader in) {
        // One unsigned byte equal to 1 sets the flag, then four signed bytes follow in the order
        // apply copies them.
        this.asForegroundPanel = in.readUnsignedByte() == 1;
        this.dataType = in.readByte();
        this.dataFlag = in.readByte();
        this.dataMode = in.readByte();
        this.dataExtra = in.readByte();
    }
}
