package loop;

import app.engine.InputSlot;

import java.util.ArrayList;

/**
 * The game loop's input record (GameLoop.context), made once in GameLoop's static block: three
 * slots, the 112 key states the key codes index, and the event lists waiting and handled (room
 * for 100 each).
 */
public final class LoopContext {

	public InputSlot[] slots;

	public boolean[] keysDown;

	public int count;

	public ArrayList pending;

	public ArrayList processed;
}
