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
}
