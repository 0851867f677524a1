/*
 * Linked-list node that carries a single int value.
 */
package app.engine;

public final class IntNode extends LinkedNode {
    public int value;

    public IntNode(int value) {
        this.value = value;
    }
}
