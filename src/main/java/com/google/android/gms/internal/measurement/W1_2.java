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

   /**
    * A ground colour for a light level (LandscapeLoc.buildScene): an HSL colour with its lightness
    * scaled by light / 128 and kept within 2..126. -2 (no colour) gives 12345678, the colour the
    * scene leaves undrawn; -1 gives the light level alone, mirrored (127 - light). Example:
    * (300, 96) gives 256 + 33 = 289.
    */
   public static int a(int hsl, int light) {
      if (hsl == -2) {
         return 12345678;
      }
      if (hsl == -1) {
         if (light < 2) {
            light = 2;
         } else if (light > 126) {
            light = 126;
         }
         return 127 - light;
      }
      light = (hsl & 127) * light / 128;
      if (light < 2) {
         light = 2;
      } else if (light > 126) {
         light = 126;
      }
      return (hsl & 65408) + light;
   }
}
