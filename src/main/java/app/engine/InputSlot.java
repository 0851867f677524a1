package app.engine;

/**
 * One of InputState's three slots. GameLoop only makes the array; no slot is filled in this
 * client, so the slot holds nothing yet.
 */
public final class InputSlot {
}
