/*
 * Implements a circular doubly linked list of LinkedNode around one sentinel, plus a cursor for
 * walking it. popLast sets the cursor just past the first node and returns that node without
 * removing it; nextNode then hands out nodes one at a time until it reaches the sentinel and
 * clears the cursor. Adding a node that is already linked first unlinks it, so the node is moved
 * rather than linked twice.
 */
package app.engine;

public final class NodeList2 {

    /** The sentinel node. sentinel.next is the first node. */
    public final LinkedNode sentinel;

    /** Iteration cursor */
    public LinkedNode cursor;

    /* ================================================================== */
    /*  Constructor                                                       */
    /* ================================================================== */

    public NodeList2() {
        this.sentinel = new LinkedNode();
        // A self-linked sentinel means empty; each walk stops when it gets back here.
        sentinel.next = sentinel;
        sentinel.prev = sentinel;
    }

    /* ================================================================== */
    /*  Public API                                                        */
    /* ================================================================== */

    public final void clear() {
        while (true) {
            LinkedNode node = sentinel.next;
            if (node == sentinel) {
                cursor = null;
                return;
            }
            // unlink must detach the node from sentinel.next, or this loop would not end.
            node.unlink();
        }
    }

    public final LinkedNode popFirst() {
        LinkedNode first = sentinel.next;
        if (first == sentinel) return null;
        first.unlink();
        return first;
    }

    public final void addLast(LinkedNode newNode) {
        if (newNode.prev != null) {
            newNode.unlink();
        }
        newNode.prev = sentinel.prev;
        newNode.next = sentinel;
        // In an empty list both neighbours are the sentinel, so it ends up pointing at the new
        // node from both sides.
        newNode.prev.next = newNode;
        newNode.next.prev = newNode;
    }

    public final LinkedNode nextNode() {
        LinkedNode node = cursor;
        // The cursor must have been set by popLast; with a null cursor this throws.
        if (node == sentinel) {
            cursor = null;
            return null;
        }
        cursor = node.next;
        return node;
    }

    public final void addFirst(LinkedNode newNode) {
        if (newNode.prev != null) {
            newNode.unlink();
        }
        newNode.prev = sentinel;
        newNode.next = sentinel.next;
        sentinel.next = newNode;
        // The old first node, or the sentinel when the list was empty, now points back to the new
        // node.
        newNode.next.prev = newNode;
    }

    /** Returns the first node without removing it and starts iteration after it. */
    public final LinkedNode popLast() {
        LinkedNode last = sentinel.next;
        if (last == sentinel) {
            cursor = null;
            return null;
        }
        cursor = last.next;
        return last;
    }
}
