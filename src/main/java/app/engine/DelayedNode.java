package app.engine;

/**
 * A spot animation playing on an actor, kept in the actor's spotAnimCache under its slot. frame
 * stays -1 until startCycle is reached; frameCycle counts the ticks shown on the current frame.
 */
public final class DelayedNode extends LinkedNode {
	public int spotAnimId;
	public int frame;
	public int frameCycle;
	public int height;
	public int startCycle;
}
