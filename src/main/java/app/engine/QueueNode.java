/*
 * Node for TimedBuffer's priority queues: next2 links nodes within a queue, key holds the node's
 * priority (255 for the root), owner is charged each node's cost, and linked is set once taken.
 */
package app.engine;

public abstract class QueueNode extends LinkedNode {
    public volatile boolean linked = true;
    public QueueNode next2;
    public int key;
    public SoundResampler owner;

    public int maxPriority() {
        return 255;
    }

    public abstract void render(int offset, int length, int[] buffer);

    public abstract void advance(int length);

    public abstract QueueNode getChild();

    public abstract int getCost();

    public abstract QueueNode getSibling();
}
