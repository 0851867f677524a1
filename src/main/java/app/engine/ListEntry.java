/*
 * Immutable list node holding an offset, length, flags and the Element that owns it.
 */
package app.engine;

public final class ListEntry extends LinkedNode {
   public final int offset;
   public final int length;
   public final int flags;
   public final Element owner;

   public ListEntry(int offset, int length, int flags, Element owner) {
      this.offset = offset;
      this.length = length;
      this.flags = flags;
      this.owner = owner;
   }
}
