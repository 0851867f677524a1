package app.engine;

/**
 * What the program's host offers the client scripts, held in GameState.hostApi: script op 3890
 * asks whether there is one, and instruction 76 of the script interpreter (Rect2) reads one of its
 * values by id.
 */
public interface HostApi {

	int hostValue(int id);
}
