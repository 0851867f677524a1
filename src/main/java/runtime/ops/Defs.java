package runtime.ops;

import java.util.ArrayDeque;

/**
 * Runtime services shared by the engine.
 */
public final class Defs {

	/**
	 * Starts the client's threads from a worker thread of its own. The worker takes the queued
	 * requests in order and runs until stopRequested is set and it is notified.
	 */
	public static final class ThreadController implements Runnable {

		// The runtime the client runs on, read once when the first controller is made.
		public static String javaVendor;

		public static String javaVersion;

		public volatile boolean stopRequested;

		// The worker thread; GameLoop and ClientReset join it after asking it to stop.
		public Object thread;

		private final ArrayDeque<Object[]> requests = new ArrayDeque<>();

		public ThreadController() {
			javaVendor = System.getProperty("java.vendor");
			javaVersion = System.getProperty("java.version");
			Thread worker = new Thread(this, "ThreadController");
			worker.setDaemon(true);
			thread = worker;
			worker.start();
		}

		/**
		 * Queues a request for the worker. Type 2 starts a thread that runs target at the given
		 * thread priority; other types are not served.
		 */
		public final void start(int type, int priority, Runnable target) {
			synchronized (this) {
				requests.addLast(new Object[] {type, priority, target});
				notifyAll();
			}
		}

		@Override
		public final void run() {
			while (true) {
				Object[] request;
				synchronized (this) {
					while (!stopRequested && requests.isEmpty()) {
						try {
							wait();
						} catch (InterruptedException ignored) {
						}
					}
					if (stopRequested) {
						return;
					}
					request = requests.removeFirst();
				}
				int type = (Integer) request[0];
				if (type == 2) {
					Thread started = new Thread((Runnable) request[2]);
					started.setDaemon(true);
					started.setPriority((Integer) request[1]);
					started.start();
				}
			}
		}
	}
}
