package app.engine;

/**
 * One slot of an IndexedPriorityQueue: the queued element and the heap array slot it sits in,
 * kept up to date by every move.
 */
public final class HeapEntry {

   public int index;
   public final Object value;

   public HeapEntry(int index, Object value) {
      this.index = index;
      this.value = value;
   }
}
