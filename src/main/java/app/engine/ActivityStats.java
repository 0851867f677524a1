package app.engine;

public final class ActivityStats {

    /* ======================== Static Fields ======================== */

    public static ConfigDefinition instance;

    /* ======================== Instance Fields ======================== */

    public long startTime;

    /** Start of the running measurement, or -1 when none is running */
    public long lastMark;

    public boolean active;

    public long elapsed;

    public long totalTime;

    public int frameCount;

    public int sampleCount;

    /* ======================== Public Methods ======================== */

    public final void markStart() {
        startTime = Clock.nextTimestamp();
        lastMark = startTime;
    }

    /**
     * Only a running measurement updates elapsed and clears lastMark; the sample count and the
     * active flag change on every call.
     */
    public final void stop() {
        long capturedElapsed;
        if (-1L != lastMark) {
            capturedElapsed = Clock.nextTimestamp() - lastMark;
            lastMark = -1L;
            elapsed = capturedElapsed;
        }

        sampleCount++;
        active = true;
    }

    public final void clearActive() {
        active = false;
    }

    public final void finish() {
        stop();
    }

    /**
     * Writes the stats to the given buffer, times in units of 10 clamped to
     * an unsigned short.
     *
     * @param buf The output buffer
     */
    public final void writeStats(Reader buf) {
        // A totalTime of 700000 gives 70000, which is written as 65535; negative values become 0.
        long value = totalTime / 10L;
        long clamped;
        if (value < 0L) {
            clamped = 0L;
        } else if (value > 65535L) {
            clamped = 65535L;
        } else {
            clamped = value;
        }

        buf.writeShort((int) clamped);
        value = elapsed / 10L;
        if (value < 0L) {
            clamped = 0L;
        } else if (value > 65535L) {
            clamped = 65535L;
        } else {
            clamped = value;
        }
        buf.writeShort((int) clamped);

        // Seven shorts, 14 bytes, in a fixed order; the zero fields keep the other values at their
        // offsets.
        buf.writeShort(0);

        buf.writeShort(frameCount);
        buf.writeShort(0);
        buf.writeShort(sampleCount);
        buf.writeShort(0);
    }
}
