/*
 * A ProgressCounter that also keeps a fixed starting X and Y position.
 */
package app.engine;

public final class OffsetArea extends ProgressCounter {
	public final int startX;
	public final int startY;

	public OffsetArea(final int startX, final int startY, final int max, final int current) {
		super(max, current);
		this.startX = startX;
		this.startY = startY;
	}

}
