package app.engine;

import java.util.concurrent.Future;

public final class MouseSampler implements Runnable {

	public boolean running = true;
	public final Object lock = new Object();

	public int count = 0;
	public final int[] mouseXs = new int[500];
	public final int[] mouseYs = new int[500];
	public final long[] mouseTimes = new long[500];

	/**
	 * Starts the sampler (TrackEntry.sampler) on its own thread unless one is running: when the
	 * client starts and when the game is entered. The logout reset empties it (AudioResetter) and
	 * the client reset stops it (ClientReset).
	 */
	public static void start() {
		if (TrackEntry.sampler == null) {
			TrackEntry.sampler = new MouseSampler();
			Thread thread = new Thread(TrackEntry.sampler, "mouse sampler");
			thread.setDaemon(true);
			thread.start();
		}
	}

	// 0 when the group is loaded, 1 while it is still loading, 2 when it could not be found
	public static int getLoadState(int groupId) {
		SceneLoader group = (SceneLoader) PathState.cache100b.get(groupId);
		if (group == null) {
			group = SceneLoader.load(PathState.primaryCache, PathState.secondaryCache, groupId);
			if (group != null) {
				PathState.cache100b.put(group, groupId);
			}
		}
		if (group == null) {
			return 2;
		}
		// A finished load task is cleared. Pending tasks that are done are removed, and the index
		// steps back so the element shifted into that slot is still checked.
		if (group.loadTask != null || group.pending != null) {
			if (group.loadTask != null) {
				if (!group.loadTask.isDone()) return 1;
				else group.loadTask = null;
			}
			boolean allDone = true;
			for (int i = 0; group.pending != null && i < group.pending.size(); i++) {
				if (group.pending.get(i).isDone()) {
					group.pending.remove(i);
					i--;
				} else {
					allDone = false;
				}
			}
			// If at least one task is still running, the group is still loading
			if (!allDone) return 1;
			else group.pending = null;
		}
		return 0;
	}

	@Override
	public final void run() {
		// Records the latest mouse position and time every 50 ms under `lock`. Once 500 samples
		// are held, new ones are dropped while `count` stays at 500.
		while (this.running) {
			synchronized (this.lock) {
				int size = count;
				if (size < 500) {
					this.mouseXs[size] = ValueType.lastMouseX;
					this.mouseYs[size] = ValueType.lastMouseY;
					this.mouseTimes[size] = ValueType.lastMouseTime;
					count = size + 1;
				}
			}
			Job.sleep(50L);
		}
	}
}
