package app.engine;

import java.util.HashMap;

// Holds a global flag; its static initializer builds a map that is not kept.
public abstract class Cache {
    /**
     * Starts false; nothing in this class changes it.
     */
    public static boolean ready = false;

    static {
        new HashMap();
    }

    /**
     * A table of nodes keyed by long, in one of two kinds picked by the second constructor
     * argument. Kind 2 is a least-recently-used cache of at most capacity BaseWidgets: get moves
     * the node it finds to the front of the queue, and put evicts the node at the back once the
     * cache is full. Kind 3 is a plain hash table of LinkedNodes with capacity buckets (a power of
     * two), which can also be walked with first/next and emptied with poll.
     */
    public static final class LruCache {
        public final int kind;

        public final int capacity;

        /** Kind 2: how many more nodes fit before put evicts. */
        public int freeSlots;

        public final LongHashMap table;

        /** Kind 2: the queue's sentinel; the front is sentinel.next, the back sentinel.prev. */
        public final BaseWidget queue;

        public LruCache(int capacity, int kind) {
            this.kind = kind;
            this.capacity = capacity;
            this.freeSlots = capacity;
            if (kind == 2) {
                int buckets;
                // The table gets the largest power of two whose double is still at least the
                // capacity, so a cache of 64 gets 32 buckets.
                for (buckets = 1; buckets + buckets < capacity; buckets += buckets) {
                }

                this.table = new LongHashMap(buckets);
                BaseWidget sentinel = new BaseWidget();
                sentinel.next = sentinel;
                sentinel.prev = sentinel;
                this.queue = sentinel;
            } else {
                this.table = new LongHashMap(capacity);
                this.queue = null;
            }
        }

        /**
         * The node stored under key, or null. In kind 2 it becomes the most recently used.
         */
        public LinkedNode get(long key) {
            LinkedNode node = this.table.get(key);
            if (node != null && this.kind == 2) {
                this.toFront((BaseWidget) node);
            }

            return node;
        }

        /**
         * Stores node under key. In kind 2, a full cache first drops its least recently used node.
         */
        public void put(LinkedNode node, long key) {
            if (this.kind == 2) {
                if (this.freeSlots == 0) {
                    BaseWidget last = this.queue.prev;
                    if (last != this.queue) {
                        last.dispose();
                    }
                } else {
                    --this.freeSlots;
                }

                this.table.put(node, key);
                this.toFront((BaseWidget) node);
            } else {
                this.table.put(node, key);
            }
        }

        public void toFront(BaseWidget node) {
            if (node.prev != null) {
                node.unlinkQueue();
            }

            node.prev = this.queue;
            node.next = this.queue.next;
            node.next.prev = node;
            this.queue.next = node;
        }

        /**
         * Empties the table (and the queue); a kind 2 cache has its whole capacity free again.
         */
        public void clear() {
            if (this.kind == 2) {
                while (this.queue.next != this.queue) {
                    this.queue.next.unlinkQueue();
                }

                this.freeSlots = this.capacity;
            }

            this.table.clear();
        }

        /**
         * Takes some node out of the table and returns it, or null when the table is empty.
         */
        public LinkedNode poll() {
            for (int i = 0; i < this.table.size; ++i) {
                LinkedNode sentinel = this.table.buckets[i];
                LinkedNode node = sentinel.next;
                if (node != sentinel) {
                    node.unlink();
                    if (this.kind == 2) {
                        ((BaseWidget) node).unlinkQueue();
                        ++this.freeSlots;
                    }

                    return node;
                }
            }

            return null;
        }

        /**
         * Starts a walk over the table's nodes, bucket by bucket; null when it is empty.
         */
        public LinkedNode first() {
            return this.table.first();
        }

        /**
         * The walk's next node, or null at its end. The node last returned may be removed from the
         * table before this is called.
         */
        public LinkedNode next() {
            return this.table.next();
        }
    }
}
