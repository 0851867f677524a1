/*
 * Declares one accessor through which implementers report an integer index.
 */
package app.engine;

public interface Indexed {

	public int getIndex();
}
