package app.engine;

/**
 * A disk request for the LoaderThread: type 0 writes data as group's record of store, type 1
 * reads that record into data and moves the request to LoaderThread.finished, from where the
 * client cycle hands it back to archive.
 */
public final class FrameTimer extends LinkedNode {
	public int type;
	public int group;
	public BlockCache store;
	public FileLoader archive;
	public byte[] data;

	/**
	 * Script ops 4100 to 4199. Nothing in the program shows what any op of this range does (no
	 * setter elsewhere mirrors one, and no caller or comment names one), so every op answers 2
	 * (not handled, which aborts the script), as the dispatcher does for 3700 and 6900 to 7100.
	 */
	public static int runTimerOp(int op) {
		return 2;
	}
}
