package app.engine;

// Worker that carries out queued read and write requests.
public final class LoaderThread implements Runnable {
    // Queue of pending requests and queue of finished read requests.
    public static final NodeList2 pending = new NodeList2(), finished = new NodeList2();

    // The worker thread.
    public static Thread thread;

    // Idle ticks left before the worker may stop; set to 600 after
    // each handled request.
    public static int idleCount = 0;
    // When set, the worker stops as soon as the queue is empty.
    public static boolean stopRequested = false;
    // Guards idleCount and stopRequested; notified when the worker stops.
    public final static Object monitor = new Object();

    /**
     * Hands every finished read back to the archive that asked for it, as a disk check
     * (onBlockLoaded with decode false); the client cycle calls this every tick.
     */
    public static void drainFinished() {
        while (true) {
            FrameTimer request;
            synchronized (pending) {
                request = (FrameTimer) finished.popFirst();
            }

            if (request == null) {
                return;
            }

            request.archive.onBlockLoaded(request.store, request.group, request.data, false);
        }
    }

    @Override
    public final void run() {
        try {
            FrameTimer load = null;
            for (; ; ) {
                synchronized (pending) {
                    load = (FrameTimer) (pending.popLast());
                }
                if (load != null) {
                    int mode = load.type;
                    if (mode == 0) {
                        // Write the request's data to its file.
                        byte[] data = load.data;
                        load.store.store(data, load.group, data.length);
                        synchronized (pending) {
                            load.unlink();
                        }
                    } else if (mode == 1) {
                        // Read the data and hand the request over as finished.
                        load.data = load.store.readRecord(load.group);
                        synchronized (pending) {
                            finished.addLast(load);
                        }
                    }

                    synchronized (monitor) {
                        if (stopRequested || idleCount <= 1) {
                            // The queue is circular around its sentinel and is empty when the
                            // sentinel points to itself.
                            if (pending.sentinel.next == pending.sentinel) {
                                // No work remains: let a new worker start later.
                                idleCount = 0;
                                monitor.notifyAll();
                                return;
                            }
                        }
                        // Each handled request restores the full idle allowance.
                        idleCount = 600;
                        continue;
                    }
                } else {
                    Job.sleep(100);
                }
                synchronized (monitor) {
                    if ((stopRequested || idleCount <= 1) &&
                            (pending.sentinel.next == pending.sentinel)) {
                        idleCount = 0;
                        // No work remains: let a new worker start later.
                        monitor.notifyAll();
                        return;
                    } else {
                        idleCount--;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
