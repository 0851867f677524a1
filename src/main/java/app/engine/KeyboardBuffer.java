/*
 * Collects keyboard input. Typed characters and key codes go into a 128-slot ring that nextKey
 * consumes. Presses and releases also update 112-entry held, pressed and released flags and append
 * to lists that getPressedKeys and getReleasedKeys copy out.
 */
package app.engine;

public final class KeyboardBuffer implements CharFilter {

    public static int keyDownCount;
    /** The y of the 8-tile chunk the loaded scene is centred on; its x is CharsetTable.baseX. */
    public static int regionZ;

    public int[] keyCodes;
    public char[] keyChars;
    public boolean[] heldKeys;
    public boolean[] pressedThisFrame;
    public boolean[] releasedThisFrame;
    public int[] pressedKeys;
    public int[] releasedKeys;
    public int pressedCount;
    public int releasedCount;
    public int readIndex;
    public int writeIndex;
    public char keyChar;
    public int keyCode;
    public int tailIndex;

    public KeyboardBuffer() {
        // The event queue is the 128-slot ring; key codes index the 112-entry state arrays, and a
        // cycle records at most one press and one release per queued event.
        keyCodes = new int[128];
        keyChars = new char[128];
        heldKeys = new boolean[112];
        pressedThisFrame = new boolean[112];
        releasedThisFrame = new boolean[112];
        pressedKeys = new int[128];
        releasedKeys = new int[128];
    }

    @Override
    public final boolean acceptsChar(char c) {
        // The ring always keeps one slot empty, so equal indices mean it is empty; when it is
        // full, the character is dropped. Index 127 + 1 wraps to 0. Character entries store key
        // code -1, and the method returns false.
        int newWrite = writeIndex + 1 & 127;
        if (newWrite != readIndex) {
            keyCodes[writeIndex] = -1;
            keyChars[writeIndex] = c;
            writeIndex = newWrite;
        }
        return false;
    }

    @Override
    public final boolean acceptsCode(int keyCode) {
        // Code entries store char 0. The flags and the press list update even when the ring is
        // full. keyCode must be 0 to 111 and pressedCount must be below 128, or the array writes
        // throw.
        int newWrite = writeIndex + 1 & 127;
        if (newWrite != readIndex) {
            keyCodes[writeIndex] = keyCode;
            keyChars[writeIndex] = '\0';
            writeIndex = newWrite;
        }
        heldKeys[keyCode] = true;
        pressedThisFrame[keyCode] = true;
        releasedThisFrame[keyCode] = false;
        pressedKeys[pressedCount++] = keyCode;
        return true;
    }

    @Override
    public final boolean acceptsKey(int keyCode) {
        // A release changes only the state flags and the release list; nothing goes into the ring.
        heldKeys[keyCode] = false;
        pressedThisFrame[keyCode] = false;
        releasedThisFrame[keyCode] = true;
        releasedKeys[releasedCount++] = keyCode;
        return true;
    }

    public final boolean isKeyHeld(int keyCode) {
        // Unlike the event handlers, this method checks the range, so any int is accepted.
        if (keyCode < 0 || keyCode >= 112) {
            return false;
        }
        return heldKeys[keyCode];
    }

    public final int[] getPressedKeys() {
        // Returns a new array holding the first pressedCount entries.
        int[] result = new int[pressedCount];
        for (int i = 0; i < pressedCount; i++) {
            result[i] = pressedKeys[i];
        }
        return result;
    }

    public final int[] getReleasedKeys() {
        int[] result = new int[releasedCount];
        for (int i = 0; i < releasedCount; i++) {
            result[i] = releasedKeys[i];
        }
        return result;
    }

    public final boolean nextKey() {
        // Reading stops when readIndex reaches tailIndex, not writeIndex. Each call consumes one
        // entry: character entries give keyCode -1 and code entries give keyChar 0.
        if (tailIndex == readIndex) {
            return false;
        }
        keyCode = keyCodes[readIndex];
        keyChar = keyChars[readIndex];
        readIndex = readIndex + 1 & 127;
        return true;
    }

}
