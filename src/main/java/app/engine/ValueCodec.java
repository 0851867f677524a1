/*
 * Writes a value into a Reader buffer and reads one back.
 */
package app.engine;

public interface ValueCodec {

	void write(Object value, Reader buffer);

	Object read(Reader buffer);

}
