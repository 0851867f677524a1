/*
 * Plain mutable holder pairing a character with integer offset and advance values.
 */
package app.engine;

public final class Glyph {
	public int offset;

	public char character;

	public int advance;

}
