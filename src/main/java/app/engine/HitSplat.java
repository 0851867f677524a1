package app.engine;

/**
 * One change of a health bar on an actor: from startTick the bar moves from startValue to value
 * over duration ticks, then stays shown for the definition's duration.
 */
public final class HitSplat extends LinkedNode {
	public int startTick;
	public int startValue;
	public int value;
	public int duration;

	public HitSplat(int startTick, int startValue, int value, int duration) {
		this.startTick = startTick;
		this.startValue = startValue;
		this.value = value;
		this.duration = duration;
	}
}
