package app.engine;

import java.util.Iterator;

/**
 * The {@code NodeIterator} class provides a {@code java.util.Iterator}
 * over a {@link NodeList} or a {@link LinkedNodeList}, walking its
 * sentinel-delimited list. It tracks both the next node to return and the
 * last-returned node so that {@link #remove()} can unlink that node.
 */
public final class NodeIterator implements Iterator {

    /**
     * When kind is 0 this must be a NodeList, otherwise a LinkedNodeList; the casts fail on
     * anything else.
     */
    public Iterable owner;

    // cursor
    public LinkedNode cursor;

    public LinkedNode lastReturned;

    // Which list this iterator walks: 0 = a {@link NodeList}, anything else = a {@link LinkedNodeList}.
    public final int kind;

    /**
     * The constructor sets only kind; owner and cursor must be set before iterating.
     */
    public NodeIterator(int kind) {
        this.kind = kind;
    }

    // Whether the cursor has not yet reached the end of the list.
    @Override
    public final boolean hasNext() {
        switch (this.kind) {
        case 0:
            if ((BaseWidget)((NodeList)this.owner).head != (BaseWidget)this.cursor) {
               return true;
            }
            return false;
         default:
            // A null cursor also ends this kind, as next() leaves it after reaching the sentinel.
            if (((LinkedNodeList)this.owner).sentinel != this.cursor && this.cursor != null) {
               return true;
            }
            return false;
         }

    }

    // Returns the node at the cursor and advances it; null once the list's end is reached.
    @Override
    public final Object next() {
        switch (this.kind) {
        case 0:
            BaseWidget widget = (BaseWidget)this.cursor;
            // The end node itself is never returned; next() gives null there instead of throwing.
            if (widget == (BaseWidget)((NodeList)this.owner).head) {
               widget = null;
               this.cursor = null;
            } else {
               this.cursor = widget.prev;
            }

            this.lastReturned = widget;
            return widget;
         default:
            LinkedNode node = this.cursor;
            if (node == ((LinkedNodeList)this.owner).sentinel) {
               node = null;
               this.cursor = null;
            } else {
               this.cursor = node.next;
            }

            this.lastReturned = node;
            return node;
         }
    }

    // Unlinks the node last returned by next() from its list.
    // For any kind but 0 it throws if there is no such node.
    @Override
    public final void remove() {
        switch (this.kind) {
        case 0:
            BaseWidget widget = (BaseWidget)this.lastReturned;
            widget.unlinkQueue();
            this.lastReturned = null;
            return;
         default:
            LinkedNode node = this.lastReturned;
            if (node == null) {
               throw new IllegalStateException();
            } else {
               node.unlink();
               // Clearing the reference makes a second remove() without next() throw.
               this.lastReturned = null;
            }
         }
    }
}
