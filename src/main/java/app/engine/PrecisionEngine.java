/*
 * Frame pacer that sleeps until the next 20 ms tick is due and reports how many ticks have passed;
 * reset starts the schedule at the current time.
 */
package app.engine;

public final class PrecisionEngine extends Timing {
    public long nextTick;


    // sleeps at least n milliseconds, then returns how many 20 ms ticks are due (1 to 10)
    @Override
    public final int waitForTicks(int n) {
        final int tickNanos = 20 * 1000000;
        long minDelay = n * 1000000L;
        long itemId = nextTick - System.nanoTime();
        if (itemId < minDelay) {
            itemId = minDelay;
        }

        Job.sleep(itemId / 1000000);
        long now = System.nanoTime();

        int ticks;
        // Each counted tick moves nextTick forward 20 ms; after 10 ticks any remaining lag is
        // dropped by moving nextTick to now.
        for (ticks = 0; ticks < 10 && (ticks < 1 || nextTick < now); ++ticks) {
            nextTick += tickNanos;
        }

        if (nextTick < now) {
            nextTick = now;
        }

        return ticks;
    }


    @Override
    public final void reset() {
        this.nextTick = System.nanoTime();
    }
}
