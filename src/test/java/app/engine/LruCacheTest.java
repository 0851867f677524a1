/*
 * Checks Cache.LruCache through its puts, gets and removals: a full cache drops the entry read
 * least recently, clear frees its whole capacity, and both a first/next walk and polling until
 * null give back every node put.
 */
package app.engine;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class LruCacheTest {

   @Test
   public void fullCacheDropsTheLeastRecentlyUsedNode() {
      Cache.LruCache cache = new Cache.LruCache(2, 2);
      BaseWidget a = new BaseWidget();
      BaseWidget b = new BaseWidget();
      BaseWidget c = new BaseWidget();
      cache.put(a, 1L);
      cache.put(b, 2L);
      // Reading a makes it the most recent, so b is now the oldest entry.
      assertSame(a, cache.get(1L));
      cache.put(c, 3L);
      // The third put evicts b, not a, though a went in first.
      assertNull(cache.get(2L));
      assertSame(a, cache.get(1L));
      assertSame(c, cache.get(3L));
   }

   @Test
   public void clearedCacheTakesItsWholeCapacityAgain() {
      Cache.LruCache cache = new Cache.LruCache(2, 2);
      cache.put(new BaseWidget(), 1L);
      cache.put(new BaseWidget(), 2L);
      // After clear, both new puts must stay, so the cleared nodes hold no slot.
      cache.clear();
      BaseWidget a = new BaseWidget();
      BaseWidget b = new BaseWidget();
      cache.put(a, 3L);
      cache.put(b, 4L);
      assertSame(a, cache.get(3L));
      assertSame(b, cache.get(4L));
   }

   @Test
   public void hashTableKindIsWalkedAndPolledEmpty() {
      Cache.LruCache table = new Cache.LruCache(4, 3);
      Set<LinkedNode> added = new HashSet<>();
      // Six nodes with keys 0, 4, 8, 12, 16 and 20.
      for (long key = 0; key < 6; key++) {
         LinkedNode node = new LinkedNode();
         table.put(node, key * 4);
         added.add(node);
      }
      Set<LinkedNode> walked = new HashSet<>();
      for (LinkedNode node = table.first(); node != null; node = table.next()) {
         walked.add(node);
      }
      Set<LinkedNode> polled = new HashSet<>();
      for (LinkedNode node = table.poll(); node != null; node = table.poll()) {
         polled.add(node);
      }
      org.junit.Assert.assertEquals(added, walked);
      org.junit.Assert.assertEquals(added, polled);
      // Polling took each node out, so lookups find nothing.
      assertNull(table.get(0L));
   }
}
