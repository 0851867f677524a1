package app.engine;

// Base class for a named job.
public abstract class Job {
    public Job(String name) {
        this.name = name;
    }

    public abstract int execute();

    /**
     * Default priority for jobs that do not override it.
     */
    public int getPriority() {
        return -1;
    }

    public final String name;

    public String getDescription() {
        return null;
    }

    // Sleep for 'msec' milliseconds; a multiple of ten is slept in two parts.
    public static final void sleep(long msec) {
        if (msec > 0) {
            if (0 == (msec % 10)) {
                try {
                    Thread.sleep(msec - 1);
                } catch (InterruptedException ex) {
                }

                try {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
            } else {
                try {
                    Thread.sleep(msec);
                } catch (InterruptedException ex) {
                }
            }
        }
    }
}
