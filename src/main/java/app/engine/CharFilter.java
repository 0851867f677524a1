/*
 * Declares three checks of whether a character, key or code is accepted.
 */
package app.engine;

public interface CharFilter {
	boolean acceptsChar(char ch);

	boolean acceptsKey(int key);

	boolean acceptsCode(int code);
}
