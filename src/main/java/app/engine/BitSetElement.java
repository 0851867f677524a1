/*
 * Linked list node that carries a BitSet with a separate integer size.
 */
package app.engine;

import java.util.BitSet;

public final class BitSetElement extends LinkedNode {
   public BitSet bits;
   public int size;
}
