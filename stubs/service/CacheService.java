// Stand-in for the outside event-upload library's uploader, which
// client.cache.CacheServiceFactory.get() builds from its parts: the context, the back-end
// registry, the event store, the work scheduler, the executor, the synchronization guard, a wall
// clock, an uptime clock and the health-metrics store. Only the constructor is called.
package service;

import android.content.Context;

import java.util.concurrent.Executor;

import audio.MusicPlayer;
import audio.MusicPlayerFactory;
import runtime.ops.Pair;
import store.FileStore;
import supply.SoundPoolRunnableFactory;

public class CacheService {
    public final Context context;
    public final FileStore backends;
    public final MusicPlayer eventStore;
    public final ServiceCache scheduler;
    public final Executor executor;
    public final SoundPoolRunnableFactory guard;
    public final Pair clock;
    public final Pair uptimeClock;
    public final MusicPlayerFactory metricsStore;

    public CacheService(Context context, FileStore backends, MusicPlayer eventStore, ServiceCache scheduler,
            Executor executor, SoundPoolRunnableFactory guard, Pair clock, Pair uptimeClock,
            MusicPlayerFactory metricsStore) {
        this.context = context;
        this.backends = backends;
        this.eventStore = eventStore;
        this.scheduler = scheduler;
        this.executor = executor;
        this.guard = guard;
        this.clock = clock;
        this.uptimeClock = uptimeClock;
        this.metricsStore = metricsStore;
    }
}
