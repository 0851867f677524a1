package com.google.android.gms.internal.measurement;

import app.engine.IndexedPriorityQueue;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * The game's iterator over an IndexedPriorityQueue (IndexedPriorityQueue.iterator): it walks the
 * heap array in slot order, so not in priority order. b is the next slot, c the queue's modCount
 * when the iterator was made (a change to the queue since then fails the walk) and d the queue.
 */
public final class W1_2 implements Iterator {

   public int b;
   public int c;
   public IndexedPriorityQueue d;

   @Override
   public final boolean hasNext() {
      return this.b < this.d.size;
   }

   @Override
   public final Object next() {
      if (this.d.modCount != this.c) {
         throw new ConcurrentModificationException();
      }

      if (this.b >= this.d.size) {
         throw new NoSuchElementException();
      }

      return this.d.heap[this.b++].value;
   }
}
