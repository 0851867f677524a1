package app.engine;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks every node of a LongHashMap, bucket by bucket, without touching the table's own cursor
 * (LongHashMap.first/next), so a walk can run while other code uses that one.
 */
public final class EntryPoolIterator implements Iterator {
   public final LongHashMap table;
   public int bucket;
   public LinkedNode node;

   public EntryPoolIterator(LongHashMap table) {
      this.table = table;
      this.bucket = 0;
      this.node = null;
      advance();
   }

   /** Moves node to the next stored node, or to null past the last bucket. */
   private void advance() {
      LinkedNode[] buckets = table.buckets;
      if (node != null) {
         LinkedNode sentinel = buckets[bucket - 1];
         if (node.next != sentinel) {
            node = node.next;
            return;
         }
      }

      node = null;
      while (bucket < buckets.length) {
         LinkedNode sentinel = buckets[bucket++];
         if (sentinel.next != sentinel) {
            node = sentinel.next;
            return;
         }
      }
   }

   @Override
   public boolean hasNext() {
      return node != null;
   }

   @Override
   public Object next() {
      if (node == null) {
         throw new NoSuchElementException();
      }

      LinkedNode current = node;
      advance();
      return current;
   }
}
