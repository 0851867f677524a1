/*
 * Runs one OpcodeTask on a single-thread executor started by the constructor, and reads its Future
 * back as either a SecureRandom or a Reader. isReady and isFinished poll for completion, the
 * getters block until the task is done, and shutdown or release stops the executor.
 */
package app.engine;

import java.security.SecureRandom;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import runtime.ops.OpcodeTask;

public final class SecureRandomLoader {

    public static int sharedCount;
    /** The camera eye's height (fine units) the 3D view is drawn from this frame. */
    public static int counter;

    public static SharedState sharedState;

    public ExecutorService executor;

    public Future pending;

    public SecureRandomLoader(Reader reader, Object panel) {
        this.executor = Executors.newSingleThreadExecutor();
        this.pending = executor.submit(new OpcodeTask(reader, panel, 4));
    }

    public SecureRandom getSecureRandom() {
        try {
            // Any failure, including a result that is not a SecureRandom, yields a freshly created
            // SecureRandom, with nextInt called once before it is returned.
            return (SecureRandom) pending.get();
        } catch (Exception e) {
            SecureRandom random = new SecureRandom();
            random.nextInt();
            return random;
        }
    }

    public boolean isReady() {
        return pending.isDone();
    }

    public boolean isFinished() {
        return pending.isDone();
    }

    public Reader getResult() {
        try {
            // Returns null when the task failed, was interrupted or produced something other than
            // a Reader.
            return (Reader) pending.get();
        } catch (Exception e) {
            return null;
        }
    }

    public void shutdown() {
        executor.shutdown();
        executor = null;
    }

    public void release() {
        executor.shutdown();
        executor = null;
    }

    /**
     * Leaves executor and pending null.
     */
    public SecureRandomLoader() {}

}
