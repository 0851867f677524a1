package app.engine;

/**
 * A text line of a kind-11 document (EventQueue.extras): SceneNode2 turns it into a kind-4 child
 * element with this text, the font the element's int attributes (op 1131) give for the font key,
 * and the horizontal and vertical alignment.
 */
public final class DocumentLabel extends LinkedNode {
    /** The position and size as fractions of the document element: x, y, width, height. */
    public float[] values;
    public String name;
    /** The font key, looked up in the element's int attributes. */
    public int flags;
    /** The horizontal alignment (0 left, 1 centre, 2 right). */
    public int count;
    /** The vertical alignment (0 top, 1 centre, 2 bottom). */
    public int offset;
}
