/*
 * Plain data record holding flags, name, count, offset and float values, plus shared indices.
 */
package app.engine;

public final class Uniform {
	public int flags;

	public String name;

	public int count;

	public int offset;

	public float[] values;

	public static int[] sharedIndices;
}
