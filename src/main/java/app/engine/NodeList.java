/*
 * Holds either a circular doubly linked queue of BaseWidget nodes around a sentinel head (kind 0)
 * or an int-keyed HashMap of CacheKey entries made on the first put2 (kind 1). The constructor
 * used sets the kind, and iterator walks whichever store that kind holds.
 */
package app.engine;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public final class NodeList implements Iterable {
   public final int kind;
   /**
    * The sentinel node for kind 0; the map, or null before any put2, for kind 1.
    */
   public Object head;
   public Object source;
   /** The next node of a walk over the queue (MapView.updateTileCache). */
   public BaseWidget cursor;

   public NodeList() {
      this.kind = 0;
      BaseWidget sentinel;
      (sentinel = new BaseWidget()).prev = sentinel;
      sentinel.next = sentinel;
      this.head = sentinel;
   }

   public final Iterator iterator() {
      switch(this.kind) {
      case 0:
         NodeIterator nodeIterator;
         (nodeIterator = new NodeIterator(0)).lastReturned = null;
         nodeIterator.owner = this;
         // Iteration starts at the sentinel's prev, the earliest node linked by linkFirst, since
         // each insert goes right after the sentinel.
         nodeIterator.cursor = ((BaseWidget)this.head).prev;
         nodeIterator.lastReturned = null;
         return nodeIterator;
      default:
         HashMap map = (HashMap)this.head;
         return map == null ? Collections.emptyList().iterator() : map.values().iterator();
      }
   }

   /**
    * For kind 1 only, as head must be a map; a repeated key keeps its CacheKey and replaces just
    * the payload.
    */
   public void put2(int key, Object value) {
      HashMap map = (HashMap)this.head;
      if (map == null) {
         this.head = new HashMap();
         ((HashMap)this.head).put(key, new CacheKey(key, value));
      } else {
         CacheKey entry;
         if ((entry = (CacheKey)map.get(key)) == null) {
            ((HashMap)this.head).put(key, new CacheKey(key, value));
         } else {
            entry.payload = value;
         }

      }
   }

   public NodeList(VarTypeCache source) {
      this.kind = 1;
      this.source = source;
   }

   public void linkFirst(BaseWidget node) {
      // A node already linked, with a non-null next, is unlinked first.
      if (node.next != null) {
         node.unlinkQueue();
      }

      node.next = ((BaseWidget)this.head).next;
      node.prev = (BaseWidget)this.head;
      node.next.prev = node;
      node.prev.next = node;
   }
}
