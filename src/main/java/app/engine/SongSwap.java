/*
 * Queues a two-song swap with fades on the shared ResourceRegistry lists, but only when the
 * current playback allows it.
 */
package app.engine;

import java.util.ArrayList;

public abstract class SongSwap extends BaseWidget {
	public static FileLoader gameState;
	public static BuildType swapHandler;
	public static final Cache.LruCache taskLimit = new Cache.LruCache(64, 2);

	/**
	 * Does nothing unless the first list has at least two entries and both have finished
	 * animations. It stores the four arguments in the registry counters, queues a "SwapSongTask"
	 * job and then a batch of two delayed fades, and finally swaps the first two entries of the
	 * second list when both are non-null.
	 */
	public static void swapSongs(int firstId, int secondId, int firstSlot, int secondSlot) {
		ArrayList firstList = ResourceRegistry.firstList;
		if (firstList.size() > 1 && firstList.get(0) != null && ((Particle) firstList.get(0)).animation.isFinished() && firstList.get(1) != null && ((Particle) firstList.get(1)).animation.isFinished()) {
			ResourceRegistry.counterI = firstId;
			ResourceRegistry.counterJ = secondId;
			ResourceRegistry.counterK = firstSlot;
			ResourceRegistry.counterL = secondSlot;
			ArrayList thirdList = ResourceRegistry.thirdList;
			Task task = new ScriptJob(null, 1);
			task.description = "SwapSongTask";
			thirdList.add(task);
			ArrayList list = new ArrayList<>();
			list.add(new DelayFadeTask(new DelayValue(1, ResourceRegistry.counterL, false), ResourceRegistry.counterK));
			list.add(new DelayFadeTask(new DelayValue(null, ResourceRegistry.counterJ), ResourceRegistry.counterI));
			thirdList.add(new BatchTask(list, 0));
			ArrayList secondList = ResourceRegistry.secondList;
			if (secondList.get(0) != null && secondList.get(1) != null) {
				Particle particle = (Particle) secondList.get(0);
				secondList.set(0, secondList.get(1));
				secondList.set(1, particle);
			}
		}
	}
}
