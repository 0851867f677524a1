package app.engine;

public final class Keyframe {

	public int type;
	public float startX;
	public float startY;
	public float startZ;
	public float endX;
	public float endY;
	/**
	 * Next keyframe in the chain; null ends it.
	 */
	public Keyframe next;
}
