/*
 * A circular doubly linked list of LinkedNode objects arranged around one sentinel and exposed
 * through java.util.Collection. Nodes join at the tail through linkLast or add, and removeFirst
 * and nextNode step a shared cursor through the list. Of the Collection methods, only add, clear,
 * isEmpty, size, iterator and the two toArray methods work; the others throw RuntimeException.
 */
package app.engine;

import java.util.Collection;
import java.util.Iterator;

public final class LinkedNodeList implements Iterable, Collection {
   /**
    * The sentinel never holds data; the list is empty exactly when sentinel.next points back to
    * it.
    */
   public final LinkedNode sentinel = new LinkedNode();
   /**
    * Walk position shared by removeFirst and nextNode; it becomes null once the walk reaches the
    * sentinel.
    */
   public LinkedNode cursor;

   public LinkedNodeList() {
      this.sentinel.next = this.sentinel;
      this.sentinel.prev = this.sentinel;
   }

   @Override
   public final boolean add(Object object) {
      this.linkLast((LinkedNode)object);
      return true;
   }

   @Override
   public final boolean addAll(Collection collection) {
      throw new RuntimeException();
   }

   public final void linkLast(LinkedNode node) {
      // A non-null prev means the node is already in a list, so unlinking it first keeps a node
      // from sitting in two lists at once.
      if(node.prev != null) {
         node.unlink();
      }

      // Splices the node between the old last node and the sentinel; when the list is empty, prev
      // is the sentinel itself, so no special case is needed.
      node.prev = this.sentinel.prev;
      node.next = this.sentinel;
      node.prev.next = node;
      node.next.prev = node;
   }

   public final LinkedNode removeFirst() {
      // Leaves the first node linked: it returns that node and points cursor at the node after it,
      // so nextNode continues from the second node.
      LinkedNode node = this.sentinel.next;
      if(node == this.sentinel) {
         node = null;
         this.cursor = null;
      } else {
         this.cursor = node.next;
      }

      return node;
   }

   @Override
   public final void clear() {
      // Unlinks nodes from the head until only the sentinel remains.
      while(true) {
         LinkedNode node = this.sentinel.next;
         if(node == this.sentinel) {
            return;
         }

         node.unlink();
      }
   }

   @Override
   public final boolean contains(Object object) {
      throw new RuntimeException();
   }

   @Override
   public final boolean containsAll(Collection collection) {
      throw new RuntimeException();
   }

   // returns the node at the cursor and advances it; null once the sentinel is reached
   public final LinkedNode nextNode() {
      LinkedNode node = this.cursor;
      if(node == this.sentinel) {
         this.cursor = null;
         return null;
      }

      this.cursor = node.next;
      return node;
   }

   @Override
   public final boolean isEmpty() {
      return this.sentinel.next == this.sentinel;
   }

   @Override
   public final Iterator iterator() {
      // Each call creates a separate NodeIterator that starts at the first node, so iterating does
      // not move cursor.
      NodeIterator iterator = new NodeIterator(1);
      iterator.lastReturned = null;
      iterator.owner = this;
      iterator.cursor = this.sentinel.next;
      iterator.lastReturned = null;
      return iterator;
   }

   @Override
   public final boolean remove(Object object) {
      throw new RuntimeException();
   }

   @Override
   public final boolean removeAll(Collection collection) {
      throw new RuntimeException();
   }

   @Override
   public final boolean retainAll(Collection collection) {
      throw new RuntimeException();
   }

   @Override
   public final int size() {
      int count = 0;

      // Counts by walking every node, so size takes time in proportion to the list length.
      for(LinkedNode node = this.sentinel.next; node != this.sentinel; ++count) {
         node = node.next;
      }

      return count;
   }

   @Override
   public final Object[] toArray() {
      int count = 0;

      LinkedNode node;
      for(node = this.sentinel.next; node != this.sentinel; ++count) {
         node = node.next;
      }

      // Makes two passes: the first counts the nodes, the second fills an array of exactly that
      // size.
      LinkedNode[] nodes = new LinkedNode[count];
      count = 0;

      for(node = this.sentinel.next; node != this.sentinel; ++count) {
         nodes[count] = node;
         node = node.next;
      }

      return (Object[])nodes;
   }

   @Override
   public final Object[] toArray(Object[] array) {
      // Fills the caller's array from index 0 and returns it. The array needs at least size()
      // slots, and slots past the last node keep their old contents.
      int count = 0;

      for(LinkedNode node = this.sentinel.next; node != this.sentinel; ++count) {
         array[count] = node;
         node = node.next;
      }

      return array;
   }
}
