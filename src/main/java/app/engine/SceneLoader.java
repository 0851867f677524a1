package app.engine;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import runtime.ops.OpcodeTask;

public final class SceneLoader extends BaseWidget {
	public static ThreadPoolExecutor executor;
	public final RegionData2 data;
	public FloatCurve[][] frontGrid = null;
	public FloatCurve[][] curves = null;
	public ArrayList<Future> pending;
	public boolean ready;
	public int frameIndex = 0;
	public Future loadTask;

	/**
	 * The high 16 bits of id select the group and the low 16 bits the file. The executor must be
	 * set before construction. Decoding continues off-thread from the buffer position after the
	 * mode byte and group id.
	 */
	public SceneLoader(FileLoader archiveLoader, FileLoader dataLoader, int id) {
		byte[] archive = archiveLoader.loadFile((id >> 16) & '\uffff', id & '\uffff', (int[]) null);
		Reader buffer = new Reader(archive);
		int mode = buffer.readUnsignedByte();
		int groupId = buffer.readUnsignedShort();
		byte[] groupData = dataLoader.getFile(groupId, 0);
		this.data = new RegionData2(groupId, groupData);
		this.pending = new ArrayList();
		this.loadTask = executor.submit(new OpcodeTask(this, buffer, mode));
	}

	/**
	 * Starts loading the skeletal frames of entry id (group in the high 16 bits, file in the low
	 * 16), or returns null when the archive does not hold that entry yet.
	 */
	public static SceneLoader load(FileLoader archiveLoader, FileLoader dataLoader, int id) {
		if (!archiveLoader.isFileReady((id >> 16) & '\uffff', id & '\uffff')) {
			return null;
		}

		// The frames decode on a pool of one worker a processor (CacheSlot.nextId), made on the
		// first load.
		synchronized (SceneLoader.class) {
			if (executor == null) {
				CacheSlot.nextId = Runtime.getRuntime().availableProcessors();
				executor = new ThreadPoolExecutor(CacheSlot.nextId, CacheSlot.nextId, 0L, TimeUnit.MILLISECONDS,
						new LinkedBlockingQueue<Runnable>(), new ThreadNamer(0));
			}
		}

		return new SceneLoader(archiveLoader, dataLoader, id);
	}

	public static void setConfig(String first, String second, String third) {
		DataDirectory.line1 = first;
		DataDirectory.line2 = second;
		DataDirectory.line3 = third;
	}
}
