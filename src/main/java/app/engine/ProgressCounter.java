package app.engine;

/**
 * The base of OffsetArea and SizedRegion: the two counts their constructors hand on, kept as
 * given (SizedRegion names them progress and total).
 */
public abstract class ProgressCounter {
	public final int progress;
	public final int total;

	public ProgressCounter(int progress, int total) {
		this.progress = progress;
		this.total = total;
	}
}
