/*
 * Keeps CacheEntry2 objects in a fixed array, in insertion order until sorted, plus two maps from
 * primary and secondary key to entry. insert and remove update the array and both maps together,
 * while sort reorders only the array. Subclasses supply the array and entry factories. The static
 * lookup loads a StyledElement from an LRU cache, or reads it from a file and caches it.
 */
package app.engine;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public abstract class EntryCache {
   public final int capacity;
   public final CacheEntry2[] slots;
   public final HashMap keyIndex;
   public final HashMap secondaryIndex;
   public int size = 0;
   public Comparator comparator = null;

   /**
    * Creates an entry cache with a fixed capacity.
    *
    * @param capacity maximum number of entries
    */
   public EntryCache(int capacity) {
      this.capacity = capacity;
      // insert writes slots[size] without checking capacity, so callers must keep the count below
      // this length or get an ArrayIndexOutOfBoundsException.
      this.slots = this.createArray(capacity);
      // capacity / 8 is only an initial size hint; for capacities under 8 it is 0, which HashMap
      // accepts.
      this.keyIndex = new HashMap(capacity / 8);
      this.secondaryIndex = new HashMap(capacity / 8);
   }

   public static StyledElement lookup(int componentId) {
      Cache.LruCache cache = StyledElement.sizeCache;
      long idAsKey = (long) componentId;
      StyledElement cached = (StyledElement) cache.get(idAsKey);

      if (cached != null) {
         return cached;
      }

      // A missing file still yields an empty StyledElement that is cached, so later lookups for
      // the id do not reread the file.
      byte[] data = StyledElement.regularFont.loadFile(34, componentId, null);
      StyledElement styledElement = new StyledElement();

      if (data != null) {
         Reader packetBuffer = new Reader(data);

         // Reads one-byte opcodes until 0; only 249 is followed by data, which readParams parses
         // and combines with any params already held.
         while (true) {
            int opcode = packetBuffer.readUnsignedByte();
            if (opcode == 0) {
               break;
            }

             if (opcode == 249) {
               styledElement.params = ParamSetReader.readParams(packetBuffer, styledElement.params);
            }
         }
      }

      // The cache's put takes the value first and the long key second.
      StyledElement.sizeCache.put(styledElement, idAsKey);

      return styledElement;
   }

   /**
    * @return empty array of type {@link CacheEntry2[]}
    */
   public abstract CacheEntry2[] createArray(int capacity);

   /**
    * @return new empty {@link CacheEntry2}
    */
   public abstract CacheEntry2 createEntry();

   public final CacheEntry2 find(DisplayName key) {
      // An invalid key returns null without a map lookup, and only the primary index is searched,
      // unlike contains.
      return !key.isValid() ? null : (CacheEntry2) this.keyIndex.get(key);
   }

   public final void setComparator(Comparator comparator) {
      // The first comparator is stored; later ones are added only when the stored one is an
      // ItemComparator, and otherwise ignored.
      if (this.comparator == null) {
         this.comparator = comparator;
      } else if (this.comparator instanceof ItemComparator) {
         ((ItemComparator) this.comparator).chain(comparator);
      }

   }

   public final void sort() {
      Comparator comparator = this.comparator;
      CacheEntry2[] entries = this.slots;
      if (comparator == null) {
         // Without a comparator, entries sort by CacheEntry2.compareTo, that is by normalized
         // primary key; only the first size slots are sorted.
         Arrays.sort(entries, 0, this.size);
      } else {
         Arrays.sort(entries, 0, this.size, comparator);
      }

   }

   public final void clear() {
      this.size = 0;
      Arrays.fill(this.slots, (Object) null);
      this.keyIndex.clear();
      this.secondaryIndex.clear();
   }

   public final boolean contains(DisplayName key) {
      return !key.isValid() ? false : (this.keyIndex.containsKey(key) ? true : this.secondaryIndex.containsKey(key));
   }

   public final void remove(CacheEntry2 entry) {
      int idx = -1;

      // The search compares references, not keys, and is linear in size.
      for (int i = 0; i < this.size; ++i) {
         if (this.slots[i] == entry) {
            idx = i;
            break;
         }
      }

      if (idx != -1) {
         --this.size;
         if (idx < this.size) {
            // Later entries shift down one place: with size 5 and idx 1, size becomes 4 and three
            // entries move from 2..4 to 1..3.
            System.arraycopy(this.slots, idx + 1, this.slots, idx, this.size - idx);
         }

         // The array has already been shifted when this throws, so a missing primary mapping
         // leaves the cache inconsistent.
         if (this.keyIndex.remove(entry.primaryKey) == null) {
            throw new IllegalStateException();
         }

         DisplayName secondaryKey = entry.secondaryKey;
         if (secondaryKey != null) {
            this.secondaryIndex.remove(secondaryKey);

         }
      }
   }

   public final CacheEntry2 insert(DisplayName primaryKey, DisplayName secondaryKey) {
      // A duplicate primary key throws; an invalid key passes this check because find returns null
      // for it.
      if (this.find(primaryKey) != null) {
         throw new IllegalStateException();
      } else {
         CacheEntry2 entry = this.createEntry();
         entry.primaryKey = primaryKey;
         entry.secondaryKey = secondaryKey;
         int index = this.size++;
         this.slots[index] = entry;
         this.keyIndex.put(primaryKey, entry);
         DisplayName secondary = entry.secondaryKey;
         if (secondary != null) {
            // an entry that held this secondary key before loses it
            CacheEntry2 previous = (CacheEntry2) this.secondaryIndex.put(secondary, entry);
            if (previous != null && previous != entry) {
               previous.secondaryKey = null;

            }
         }

         return entry;
      }
   }

   public final CacheEntry2 get(int idx) {
      // Bounds are checked against size, not capacity, so unused slots are never returned.
      if (idx >= 0 && idx < this.size) {
         return this.slots[idx];
      } else {
         throw new ArrayIndexOutOfBoundsException(idx);
      }
   }
}
