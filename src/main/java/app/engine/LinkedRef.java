package app.engine;

/**
 * A buffered file the client holds through a reference (GameState.linkedRef). The client reset and
 * the end of the loop write out what it still buffers and let it go; nothing in the program opens
 * one yet, so the handle starts empty.
 */
public final class LinkedRef {
    public RandomAccessBuffer handle;
}
