// Stand-in for the outside event-upload library's uptime clock, made by
// client.cache.CacheServiceFactory for each CacheService (kind 1): time since boot in ms.
package buffer;

import android.os.SystemClock;

import runtime.ops.Pair;

public class ByteBufferQueue implements Pair {
    public final int kind;

    public ByteBufferQueue(int kind) {
        this.kind = kind;
    }

    @Override
    public long now() {
        return SystemClock.elapsedRealtime();
    }
}
