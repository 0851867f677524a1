/*
 * Data node: a time, a value, in and out tangents, and a next link.
 */
package app.engine;

public final class Keyframe {

	public int time;
	public float value;
	public float inTangentX;
	public float inTangentY;
	public float outTangentX;
	public float outTangentY;
	public Keyframe next;
}
