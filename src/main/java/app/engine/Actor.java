/*
 * Keeps the per-actor state: gait animation ids, text fields, four timed channels, a queue of at
 * most four health-bar entries, spot animations keyed by slot, and position and path counters.
 * addEffect and addHitsplat insert into those structures under fixed caps. setSpotAnim fills the
 * map that combineModel later merges with a base model into one new model. The static
 * executeClientOp reads and sorts shared records for script opcodes over the global int and string
 * stacks. The static handleLoginInput routes pointer and key events either to the world selector
 * or to the login screen chosen by DataDirectory.loginIndex. Neither static method touches any
 * actor instance.
 */
package app.engine;

import com.vallafen.mobile.VallafenActivity;
import ui.ActivityTask;
import app.view.ViewUtils;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The actor base of players and NPCs: path, movement, animations, health bars (effectQueue),
 * hitsplats (the channel arrays) and spot animations; the static methods below run the trading
 * script opcodes and all login-screen input.
 */
public abstract class Actor extends TransformNode {
   public boolean textBold = false;
   /**
    * Footprint in tiles, used by the fine-position rule below: a size 2 actor on tile 10 centres
    * at 10 * 128 + 128 = 1408.
    */
   public int size = 1;
   public int idleAnim = -1;
   public int turnLeftAnim = -1;
   public int turnRightAnim = -1;
   public int walkAnim = -1;
   public int walkBackAnim = -1;
   public int walkLeftAnim = -1;
   public int walkRightAnim = -1;
   public int runAnim = -1;
   public int runBackAnim = -1;
   public int runLeftAnim = -1;
   public int runRightAnim = -1;
   public int crawlAnim = -1;
   public int crawlBackAnim = -1;
   public int crawlLeftAnim = -1;
   public int crawlRightAnim = -1;
   public String text = null;
   public boolean textHidden = false;
   public int textDuration = 100;
   public int textColor = 0;
   public int textEffect = 0;
   public int[] textWords = null;
   /**
    * Round-robin cursor into the four channels; addHitsplat keeps it in 0..3 with a modulo.
    */
   public byte nextSlot = 0;
   /**
    * The five channel arrays are parallel: one index from 0 to 3 describes one channel, and
    * addHitsplat writes all five together.
    */
   public final int[] channelIds = new int[4];
   public final int[] channelDurations = new int[4];
   public final int[] channelPriorities = new int[4];
   public final int[] channelSounds = new int[4];
   public final int[] channelVolumes = new int[4];
   /**
    * Holds at most four EventQueue2 nodes, ordered by sound.startValue; addEffect enforces both the cap
    * and the order.
    */
   public final LinkedNodeList effectQueue = new LinkedNodeList();
   public int targetId = -1;
   public int faceYaw = -1;
   public int targetTileX = -1;
   public int targetTileY = -1;
   /**
    * animId, animFrame and animTicks form one animation state, and seqId, frameIndex and
    * frameTicks form another; each id starts at -1 and each counter at 0.
    */
   public int animId = -1;
   public int animFrame = 0;
   public int animTicks = 0;
   public int loopCount = 0;
   public int seqId = -1;
   public int frameIndex = 0;
   public int frameTicks = 0;
   public int lockTicks = 0;
   public int playCount = 0;
   /**
    * Spot animations keyed by slot number. setSpotAnim raises spotAnimCount for each node it puts
    * in and lowers it for each one it unlinks, and combineModel does no work while that count is
    * 0.
    */
   public final LongHashMap spotAnimCache = new LongHashMap(4);
   public int spotAnimCount = 0;
   public int spotAnimLimit = 0;
   public int animSpeed = 200;
   /**
    * A colour tint shown on the model while the cycle lies in [tintStartTick, tintEndTick);
    * tintAmount 0 means none.
    */
   public int tintStartTick = -1;
   public int tintEndTick = -1;
   public int tintHue;
   public int tintSaturation;
   public int tintLightness;
   public int tintAmount;
   public int mapOffset = 0;
   public int walkSpeed = 32;
   /**
    * slotIds, slotTimes and slotModels have the same length of ten, so one index addresses all
    * three.
    */
   public final int[] slotIds = new int[10];
   public final int[] slotTimes = new int[10];
   public final Gait[] slotModels = new Gait[10];
   /**
    * Ticks the actor stood still on a path while its sequence held it; each one later makes a
    * step run at full speed.
    */
   public int pauseTicks = 0;
   /**
    * Path steps still to walk that were queued before the current sequence began.
    */
   public int blockedTicks = 0;
   public int activeSlot = -1;
   public boolean pendingFace;
   /**
    * Set while a frame-based sequence whose definition says so is playing.
    */
   public boolean busy;
   public int startX;
   public int startY;
   /** Fine position in 1/128 tile units; a tile's centre is tile * 128 + size * 64. */
   public int x;
   public int endX;
   public int y;
   public int endY;
   public int yaw;
   public int startTick;
   public int endTick;
   public int targetFacing;
   public int moveDirection;
   public byte runFlag;
   public byte walkFlag;
   public byte crawlFlag;
   public byte teleportFlag;
   public int pathLength;
   /**
    * The cycle of the last update that listed this actor.
    */
   public int lastSeen;
   /**
    * Ticks spent turning in place.
    */
   public int turnCount;

   public abstract boolean isReady();

   /**
    * Queues a health-bar change. An entry whose bar has the same key absorbs the request. Otherwise
    * a new entry is added while there are fewer than four, or it replaces the entry with the
    * widest endValue when that width exceeds the new sound's.
    */
   public final void addEffect(int soundId, int delay, int volume, int delayOffset, int distance, int loops) {
      // The bar definition's key, startValue and endValue drive the merge, the sort position and
      // the replacement choice below.
      SoundSystem sound = ValueType.loadTileFlags(soundId);
      // highestWidth starts at the new bar's own endValue, so only a queued entry strictly wider
      // than the new one can become the replacement candidate.
      int highestWidth = sound.endValue;
      LinkedNodeList queue = this.effectQueue;
      // The walk starts at the node removeFirst returns and moves on with nextNode.
      EventQueue2 entry = (EventQueue2) queue.removeFirst();
      LinkedNode replaced = null;
      int count = 0;
      LinkedNode insertAfter = null;

      // count ends as the number of entries visited, which is the queue length whenever no key
      // matched.
      for (; entry != null; entry = (EventQueue2) queue.nextNode()) {
         ++count;
         SoundSystem queued = entry.sound;
         // A matching key merges into the existing entry, so this method never adds a second
         // entry for a key already queued.
         if (queued.key == sound.key) {
            entry.insertSorted(delay + delayOffset, distance, loops, volume);
            return;
         }

         // Remembers the last entry whose startValue is not above the new one, so inserting after it
         // keeps the list sorted by startValue; an equal startValue goes after the existing ones.
         if (queued.startValue <= sound.startValue) {
            insertAfter = entry;
         }

         int width = queued.endValue;
         if (width > highestWidth) {
            replaced = entry;
            highestWidth = width;
         }
      }

      // Example: queued endValues 10, 30, 20 and 5 with a new endValue of 15 leave replaced on the
      // 30 entry, so the new entry is linked in and that one is removed. With queued 10, 12, 14
      // and 5 nothing exceeds 15, and a full queue drops the request.
      if (replaced != null || count < 4) {
         EventQueue2 created = new EventQueue2();
         created.list = new LinkedNodeList();
         created.sound = sound;
         // No entry has startValue at or below the new one, so it goes first, right after the sentinel.
         if (insertAfter == null) {
            // Nothing is unlinked here unless the new node already has a prev link.
            if (created.prev != null) {
               created.unlink();
            }

            // Splices the new node between the sentinel and the old first node by hand, updating
            // both neighbours' links.
            LinkedNode sentinel = queue.sentinel;
            created.prev = sentinel;
            created.next = sentinel.next;
            sentinel.next = created;
            created.next.prev = created;
         } else {
            if (created.prev != null) {
               created.unlink();
            }

            // The same splice, placed after insertAfter instead of after the sentinel.
            created.prev = insertAfter;
            created.next = insertAfter.next;
            insertAfter.next = created;
            created.next.prev = created;
         }

         // The timing values reach the new entry only after it is linked, through the same
         // insertSorted call that a merged request uses.
         created.insertSorted(delay + delayOffset, distance, loops, volume);
         // Removal happens only when the queue already held four entries, which keeps the cap.
         // With fewer than four, the widest entry stays even when replaced is set.
         if (count >= 4) {
            replaced.unlink();
         }
      }
   }

   /**
    * Picks one of four hitsplat channels. A channel whose priority is at or below the new
    * priority is reused round-robin. If every channel outranks it, the definition's stackCount
    * decides: -1 drops the sound, 0 takes the lowest priority, 1 takes the shortest duration only
    * if it is shorter than the new one, and any other value takes channel 0.
    */
   public final void addHitsplat(int id, int duration, int sound, int volume, int priority, int priorityBonus) {
      // slot is both the loop counter of the round-robin pass and the chosen index of the fallback
      // pass.
      int slot = 0;
      boolean allHigher = true;
      boolean noneHigher = true;
      int[] priorities = this.channelPriorities;

      // One pass sets allHigher when every priority exceeds the new one and noneHigher when none
      // does. With priorities 5, 9, 2, 9 and a new priority of 4, both end false.
      for (int index = 0; index < 4; ++index) {
         if (priorities[index] > priority) {
            noneHigher = false;
         } else {
            allHigher = false;
         }
      }

      int chosen = -1;
      int mode;
      int bonus;
      // A negative id has no definition, so mode -1 applies: a request outranked on every channel
      // is dropped, and bonus adds nothing.
      if (id >= 0) {
         Base37 definition = ItemLoader.getDefinition(id);
         mode = definition.stackCount;
         bonus = definition.sizeIndex;
      } else {
         bonus = 0;
         mode = -1;
      }

      int[] durations = this.channelDurations;
      if (!allHigher) {
         if (noneHigher) {
            // When no channel outranks the request, the cursor restarts, so channel 0 is taken.
            this.nextSlot = 0;
         }

         // allHigher being false means at least one channel qualifies, so four tries from any
         // cursor position find it. With priorities 5, 9, 2, 9, priority 4 and nextSlot 0,
         // channels 0 and 1 are skipped, channel 2 is chosen, and nextSlot becomes 3.
         for (; slot < 4; ++slot) {
            byte candidate = this.nextSlot;
            this.nextSlot = (byte) ((candidate + 1) % 4);
            if (priorities[candidate] <= priority) {
               chosen = candidate;
               break;
            }
         }
      } else {
         if (mode == -1) {
            return;
         }

         // lowest starts from channel 0. For modes 0 and 1 the loop replaces it only with a
         // strictly smaller value, so ties keep the lower index.
         int lowest;
         if (mode == 0) {
            lowest = priorities[0];
         } else if (mode == 1) {
            lowest = durations[0];
         } else {
            // Any other mode leaves lowest and slot at 0, so the loop changes nothing and channel
            // 0 is overwritten.
            lowest = 0;
         }

         for (int index = 1; index < 4; ++index) {
            int value;
            if (mode == 0) {
               value = priorities[index];
               if (value >= lowest) {
                  continue;
               }
            } else {
               if (mode != 1) {
                  continue;
               }

               value = durations[index];
               if (value >= lowest) {
                  continue;
               }
            }

            slot = index;
            lowest = value;
         }

         // Mode 1 example: durations 40, 25, 60, 30 give slot 1 with lowest 25. A new duration of
         // 35 takes slot 1, while a new duration of 20 is dropped because 25 is not shorter.
         if (mode == 1 && lowest >= duration) {
            return;
         }

         chosen = slot;
      }

      if (chosen >= 0) {
         this.channelIds[chosen] = id;
         durations[chosen] = duration;
         this.channelSounds[chosen] = sound;
         this.channelVolumes[chosen] = volume;
         // The stored priority adds the definition's sizeIndex and the caller's bonus, so later
         // requests compare against the raised value.
         priorities[chosen] = priority + bonus + priorityBonus;
      }
   }

   /**
    * Without spot animations the caller's model is returned as is. Otherwise a new model holds the
    * base model plus one frame of every spot animation whose frame is not -1.
    */
   public final AnimatedModel combineModel(AnimatedModel model) {
      if (this.spotAnimCount == 0) {
         return model;
      }

      // Both passes start a new walk with first(), so each pass visits every node from the start.
      LongHashMap iterator = this.spotAnimCache;
      // The totals start from the base model's sizes. The first pass adds the sizes of each
      // started spot animation, so the combined model is sized for all parts before any merge.
      int sizeX = model.sizeX;
      int sizeY = model.sizeY;
      int sizeZ = model.sizeZ;
      byte orientation = model.priority;

      for (DelayedNode node = (DelayedNode) iterator.first(); node != null; node = (DelayedNode) iterator.next()) {
         // frame -1 marks a spot animation that setSpotAnim created with a positive delay, and
         // both passes skip such nodes.
         if (node.frame != -1) {
            AnimatedModel part = GraphicDefinition.load(node.spotAnimId).getOrLoadModel();
            if (part != null) {
               sizeX += part.sizeX;
               sizeY += part.sizeY;
               sizeZ += part.sizeZ;
            }
         }
      }

      AnimatedModel combined = new AnimatedModel();
      combined.sizeX = 0;
      combined.sizeY = 0;
      combined.priority = 0;
      combined.sizeZ = 0;
      combined.hasAlpha = false;
      combined.cache = new HashMap<>();
      // setSize receives the summed sizes, and the three sizes are then zeroed again before the
      // merges run.
      combined.setSize(sizeX, sizeY, sizeZ);
      // The base model's priority byte carries over to the result.
      combined.priority = orientation;
      combined.sizeX = 0;
      combined.sizeY = 0;
      combined.sizeZ = 0;
      combined.merge(model);

      for (DelayedNode node = (DelayedNode) iterator.first(); node != null; node = (DelayedNode) iterator.next()) {
         if (node.frame != -1) {
            AnimatedModel frame = GraphicDefinition.load(node.spotAnimId).buildModel(node.frame);
            // Each frame is shifted by its height on the vertical axis: a height of 40 translates
            // by -40.
            frame.translate(0, -node.height, 0);
            combined.merge(frame);
         }
      }

      return combined;
   }

   /**
    * Replaces whatever occupies the slot. An id of 65535 or -1 only clears the slot and adds
    * nothing.
    */
   public final void setSpotAnim(int slot, int spotAnimId, int height, int delay) {
      // startCycle is absolute: cycle 1000 with delay 25 gives 1025.
      int startCycle = GameState.cycle + delay;
      long key = slot;
      LongHashMap cache = this.spotAnimCache;
      DelayedNode existing = (DelayedNode) cache.get(key);
      // The old node is unlinked and counted down first, so spotAnimCount matches the nodes added
      // and not yet removed.
      if (existing != null) {
         existing.unlink();
         --this.spotAnimCount;
      }

      if (spotAnimId != 65535 && spotAnimId != -1) {
         // A positive delay leaves frame at -1, which combineModel ignores. A delay of 0 or less
         // starts at frame 0 at once.
         int frame = delay <= 0 ? 0 : -1;
         DelayedNode node = new DelayedNode();
         node.frameCycle = 0;
         node.spotAnimId = spotAnimId;
         node.height = height;
         node.startCycle = startCycle;
         node.frame = frame;
         cache.put(node, key);
         ++this.spotAnimCount;
      }
   }

   // Handles the trading script opcodes; returns 2 when the opcode belongs elsewhere.
   public static int executeClientOp(int opcode) {
      // id is the popped argument: a GameState.records index for 3903 to 3913, a row index of
      // ViewUtils.spriteSheet.data for 3920 to 3926, and a definition id for 3939.
      int id;
      Record offer;
      // Each opcode pops its arguments from the int stack in RegionLoader.idBuffer and pushes one
      // result. String results go to RegionLoader.nameBuffer at StringCounters.stackSp instead.
      if (opcode == 3903) {
         // 3903 pushes 1 when bit value 8 of the record's state is set: state 12 gives 12 & 8 = 8
         // and pushes 1, while state 7 pushes 0.
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = (GameState.records[id].state & 8) == 8 ? 1 : 0;
         return 1;
      } else if (opcode == 3904) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.records[id].itemId;
         return 1;
      } else if (opcode == 3905) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.records[id].price;
         return 1;
      } else if (opcode == 3906) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.records[id].totalQuantity;
         return 1;
      } else if (opcode == 3907) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.records[id].currentQuantity;
         return 1;
      } else if (opcode == 3908) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = GameState.records[id].currentPrice;
         return 1;
      } else if (opcode == 3910) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         int status = GameState.records[id].state & 7;
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = status == 0 ? 1 : 0;
         return 1;
      } else if (opcode == 3911) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         int status = GameState.records[id].state & 7;
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = status == 2 ? 1 : 0;
         return 1;
      } else if (opcode == 3912) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         int status = GameState.records[id].state & 7;
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = status == 5 ? 1 : 0;
         return 1;
      } else if (opcode == 3913) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         int status = GameState.records[id].state & 7;
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = status == 1 ? 1 : 0;
         return 1;
      } else if (opcode == 3914) {
         // 3914, 3915, 3917 and 3918 pop one flag and sort the list by a fixed SharedState mode.
         // They push nothing, and a missing list still consumes the argument.
         boolean ascending = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         SharedState viewport = ViewUtils.spriteSheet;
         if (viewport != null) {
            viewport.sortList(SharedState.oneMode, ascending);
         }

         return 1;
      } else if (opcode == 3915) {
         boolean ascending = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         SharedState viewport = ViewUtils.spriteSheet;
         if (viewport != null) {
            viewport.sortList(SharedState.thirdMode, ascending);
         }

         return 1;
      } else if (opcode == 3916) {
         // 3916 pops two flags together. The one pushed first goes to sortList, and the one pushed
         // second sets descending on the shared GameState.accessor, which keeps that value after
         // the call.
         ScriptCounters.intStackPointer -= 2;
         int base = ScriptCounters.intStackPointer;
         boolean first = RegionLoader.idBuffer[base] == 1;
         boolean second = RegionLoader.idBuffer[base + 1] == 1;
         if (ViewUtils.spriteSheet != null) {
            SortComparator2 accessor = GameState.accessor;
            accessor.descending = second;
            ViewUtils.spriteSheet.sortList(accessor, first);
         }

         return 1;
      } else if (opcode == 3917) {
         boolean ascending = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         SharedState viewport = ViewUtils.spriteSheet;
         if (viewport != null) {
            viewport.sortList(SharedState.noneMode, ascending);
         }

         return 1;
      } else if (opcode == 3918) {
         boolean ascending = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
         SharedState viewport = ViewUtils.spriteSheet;
         if (viewport != null) {
            viewport.sortList(SharedState.twoMode, ascending);
         }

         return 1;
      } else if (opcode == 3919) {
         // 3919 pushes the row count, or 0 when no list exists. Valid indices for 3920 to 3926 are
         // 0 up to that count minus one.
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ViewUtils.spriteSheet != null ? ((ArrayList) ViewUtils.spriteSheet.data).size() : 0;
         return 1;
      } else if (opcode == 3920) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         // Precondition for 3920 to 3926: the list exists and the popped index is below its size.
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = offer.id;
         return 1;
      } else if (opcode == 3921) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         // 3921 and 3922 push onto the string stack, so the int stack ends one lower after the
         // index is popped.
         RegionLoader.nameBuffer[StringCounters.stackSp++] = offer.name;
         return 1;
      } else if (opcode == 3922) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         RegionLoader.nameBuffer[StringCounters.stackSp++] = offer.value;
         return 1;
      } else if (opcode == 3923) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         // Elapsed milliseconds since the row's timestamp, with the clock correction subtracted
         // from the current time.
         long elapsed = Clock.nextTimestamp() - Clock.correction - offer.timestamp;
         int hours = (int) (elapsed / 3600000L);
         long remainder = elapsed - (long) (3600000 * hours);
         int minutes = (int) (remainder / 60000L);
         int seconds = (int) ((remainder - (long) (60000 * minutes)) / 1000L);
         // Minutes and seconds are written as tens digit then units digit, so they always take two
         // digits, while hours are not padded. Example: 3,725,000 ms is 1 hour with 125,000 ms
         // left, which is 2 minutes and 5 seconds, giving 1:02:05.
         String text = hours + ":" + minutes / 10 + minutes % 10 + ":" + seconds / 10 + seconds % 10;
         RegionLoader.nameBuffer[StringCounters.stackSp++] = text;
         return 1;
      } else if (opcode == 3924) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         // 3924 to 3926 read through the row's nested offer record rather than the row itself.
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = offer.offer.totalQuantity;
         return 1;
      } else if (opcode == 3925) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = offer.offer.price;
         return 1;
      } else if (opcode == 3926) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         offer = (Record) ((ArrayList) ViewUtils.spriteSheet.data).get(id);
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = offer.offer.itemId;
         return 1;
      } else if (opcode == 3939) {
         id = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         // 3939 pushes 1 when the decoded definition's noteable flag is set.
         RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = DefinitionLoader.decode(id).noteable ? 1 : 0;
         return 1;
      } else {
         // The caller treats 2 as an opcode this method does not handle.
         return 2;
      }
   }

   // Handles mouse and keyboard input for the world selector and every login screen.
   public static void handleLoginInput(Font titleFont, Font smallFont) {
      // While the world selector is open, every path through this block returns, so the login
      // screens below receive no input.
      if (DataDirectory.worldSelectOpen) {
         KeyboardBuffer keys = GameState.keyboard;
         while (keys.nextKey()) {
            int keyCode = keys.keyCode;
            // Key 13 closes the selector and returns at once; keys still queued behind it stay
            // unread until a later call.
            if (keyCode == 13) {
               DataDirectory.worldSelectOpen = false;
               return;
            }

            // 96 pages back only when the page is above 0 and the left arrow sprite exists. 97
            // pages forward only below worldPageCount and when the right arrow exists.
            if (keyCode == 96) {
               if (DataDirectory.worldPage > 0 && BitTables.sprite != null) {
                  --DataDirectory.worldPage;
               }
               continue;
            }

            if (keyCode == 97 && DataDirectory.worldPage < DataDirectory.worldPageCount && ChangeListener.rightArrow != null) {
               ++DataDirectory.worldPage;
            }
         }

         int eventType = ValueType.eventType;
         // Only event type 1, or type 4 while RequestTask.initialized is false, goes on to the hit
         // tests.
         if (eventType != 1 && (RequestTask.initialized || eventType != 4)) {
            return;
         }

         // The header holds four sort columns at x offsets 280, 390, 500 and 610 from baseX, for y
         // 4 to 18. Each column has a 15-pixel part and a 66-pixel part. updateSlots receives the
         // column 0 to 3 and 0 or 1 for the part: x = baseX + 300 selects column 0, part 1.
         int left = DataDirectory.baseX;
         int x = ValueType.pointerX;
         if (x >= left + 280 && x <= left + 294) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(0, 0);
               return;
            }
         }

         if (x >= left + 295 && x <= left + 360) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(0, 1);
               return;
            }
         }

         if (x >= left + 390 && x <= left + 404) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(1, 0);
               return;
            }
         }

         if (x >= left + 405 && x <= left + 470) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(1, 1);
               return;
            }
         }

         if (x >= left + 500 && x <= left + 514) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(2, 0);
               return;
            }
         }

         if (x >= left + 515 && x <= left + 580) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(2, 1);
               return;
            }
         }

         if (x >= left + 610 && x <= left + 624) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(3, 0);
               return;
            }
         }

         if (x >= left + 625 && x <= left + 690) {
            int y = ValueType.pointerY;
            if (y >= 4 && y <= 18) {
               WorldSync.updateSlots(3, 1);
               return;
            }
         }

         // The region from baseX + 708 to + 758, for y 4 to 20, closes the selector.
         if (x >= left + 708) {
            int y = ValueType.pointerY;
            if (y >= 4 && x <= left + 758 && y <= 20) {
               DataDirectory.worldSelectOpen = false;
               return;
            }
         }

         // A hovered world is selected and the selector closes. The client state is reset after
         // the selection when the world's flags differ from the current flags and the current
         // flags include mask 17.
         if (DataDirectory.hoveredIndex != -1) {
            CommandHandler world = ItemTable.commands[DataDirectory.hoveredIndex];
            int worldFlags = GameState.worldFlags;
            boolean restart = world.flags != worldFlags && (ViewUtils.toFlagMask(17) & worldFlags) != 0;
            CharsetTable.selectNode(world);
            DataDirectory.worldSelectOpen = false;
            if (restart) {
               ClientReset.resetState();
            }

            return;
         }

         // The arrows are tested only after the hovered world, which returns first when set. The
         // left arrow spans x from 0 to its sprite width.
         if (DataDirectory.worldPage > 0) {
            SpriteRasteriser leftArrow = BitTables.sprite;
            if (leftArrow != null) {
               int pointerX = ValueType.pointerX;
               if (pointerX >= 0 && pointerX <= leftArrow.width) {
                  int pointerY = ValueType.pointerY;
                  // The arrows react within 50 pixels above or below the vertical middle of
                  // the frame.
                  int middle = Language.height / 2;
                  if (pointerY >= middle - 50 && pointerY <= middle + 50) {
                     --DataDirectory.worldPage;
                  }
               }
            }
         }

         // The right arrow's x range extends from its sprite width plus 5 pixels left of
         // Language.count up to Language.count. A press inside that range returns even when y
         // misses the vertical band.
         if (DataDirectory.worldPage < DataDirectory.worldPageCount && ChangeListener.rightArrow != null) {
            int pointerX = ValueType.pointerX;
            int right = Language.count;
            if (pointerX >= right - ChangeListener.rightArrow.width - 5 && ValueType.pointerX <= right) {
               int pointerY = ValueType.pointerY;
               int middle = Language.height / 2;
               if (pointerY >= middle - 50 && pointerY <= middle + 50) {
                  ++DataDirectory.worldPage;
               }

               return;
            }
         }

         return;
      }

      // Button 0 pressed in the corner from baseX + 715 and y 453 onward toggles muting on any
      // login screen, before the state check, and saves settings at once. Unmuting spawns playback
      // of ValueType.pendingFile through ParticleUpdater; muting calls MapRegion2.resetScene(0,
      // 0).
      if (ValueType.eventType == 1 && ValueType.eventButton == 0 && ValueType.pointerX >= DataDirectory.baseX + 715 && ValueType.pointerY >= 453) {
         AudioSettings.settings.muted ^= true;
         Animation.saveState();
         if (!AudioSettings.settings.muted) {
            ArrayList list = new ArrayList();
            list.add(new Particle(ValueType.pendingFile));
            ParticleUpdater.spawn(list, 0, 0, 0, 100, false);
         } else {
            MapRegion2.resetScene(0, 0);
         }

         // The remembered music list is cleared on both mute and unmute.
         ResourceRegistry.secondList.clear();
      }

      // Nothing below runs in game state 5.
      if (GameState.state != 5) {
         // -1 marks the deadline as unset, so it is fixed once, one second after the first call
         // that finds it unset.
         if (-1L == DataDirectory.loadingDeadline) {
            DataDirectory.loadingDeadline = Clock.nextTimestamp() + 1000L;
         }

         long now = Clock.nextTimestamp();
         ArrayList messages = GameState.chatMessages;
         // chatIndex advances over each message whose isAllLoaded is true, and the block is left
         // at the first one still loading. Only when all have loaded, or the list is null, is
         // loadedTime recorded, once; a load finishing after the deadline raises the deadline to
         // that moment.
         checkLoaded: {
            if (messages != null && GameState.chatIndex < messages.size()) {
               while (GameState.chatIndex < GameState.chatMessages.size()) {
                  if (!((ColorCache) GameState.chatMessages.get(GameState.chatIndex)).isAllLoaded()) {
                     break checkLoaded;
                  }

                  ++GameState.chatIndex;
               }
            }

            if (DataDirectory.loadedTime == -1L) {
               DataDirectory.loadedTime = now;
               if (now > DataDirectory.loadingDeadline) {
                  DataDirectory.loadingDeadline = DataDirectory.loadedTime;
               }
            }
         }

         int state = GameState.state;
         // Login screens are handled only in game states 10 and 11.
         if (state == 10 || state == 11) {
            // The world selector is offered in the English client only.
            if (DecodeTables.language == Language.ENGLISH) {
               if (ValueType.eventType == 1 && ValueType.eventButton == 0) {
                  int left = DataDirectory.baseX;
                  // The selector button sits 50 pixels above the canvas bottom and is 35 pixels
                  // high, from baseX + 5 to + 105. A hit returns whether or not canSubmit allowed
                  // the selector to open.
                  int top = (short) (Zone.gameInstance.activity.canvasHeight - 50);
                  int pointerX = ValueType.pointerX;
                  if (pointerX >= left + 5 && pointerX <= left + 105) {
                     int pointerY = ValueType.pointerY;
                     if (pointerY >= top && pointerY <= top + 35) {
                        if (CharsetTable.canSubmit()) {
                           DataDirectory.worldSelectOpen = true;
                           DataDirectory.worldPage = 0;
                           DataDirectory.worldPageCount = 0;
                        }

                        return;
                     }
                  }
               }

               // A pending login also opens the selector when canSubmit allows. This path does not
               // return, so the screen handler below still runs in the same call.
               if (DecodeTables.pendingLogin != null && CharsetTable.canSubmit()) {
                  DataDirectory.worldSelectOpen = true;
                  DataDirectory.worldPage = 0;
                  DataDirectory.worldPageCount = 0;
               }
            }

            // The event is normalised: type 0 uses the mouse position instead of the pointer
            // position; types 2 and, while RequestTask.initialized is false, 4 count as 1; and any
            // nonzero eventButton forces type 0, so no button below fires.
            int eventType = ValueType.eventType;
            int x = ValueType.pointerX;
            int y = ValueType.pointerY;
            if (eventType == 0) {
               x = ValueType.mouseX;
               y = ValueType.mouseY;
            }

            if (!RequestTask.initialized && eventType == 4) {
               eventType = 1;
            }

            if (eventType == 2) {
               eventType = 1;
            }

            if (ValueType.eventButton != 0) {
               eventType = 0;
            }

            KeyboardBuffer keyboard = GameState.keyboard;
            // Each case serves one login screen. Most buttons are 150 pixels wide and 40 pixels
            // high around a y of topY plus a fixed offset: on screen 0 with topY 100, the buttons
            // span y 371 to 411.
            switch (DataDirectory.loginIndex) {
               case 0: {
                  boolean enterPressed = false;
                  // Every queued key is drained, and key code 84 anywhere in the queue acts like a
                  // press on the right-hand button.
                  while (keyboard.nextKey()) {
                     if (keyboard.keyCode == 84) {
                        enterPressed = true;
                     }
                  }

                  int centerX = TextOption.clickCount;
                  short buttonY = (short) (DataDirectory.topY + 291);
                  // The left-hand button opens a page through EventQueue2.openUrl and does not
                  // return, so the right-hand test still runs.
                  if (eventType == 1 && x >= centerX - 155 && x <= centerX - 5 && y >= buttonY - 20 && y <= buttonY + 20) {
                     EventQueue2.openUrl("https://game-site.example/register/", true);
                  }

                  int continueX = TextOption.clickCount;
                  boolean continueClicked = eventType == 1 && x >= continueX + 5 && x <= continueX + 155 && y >= buttonY - 20 && y <= buttonY + 20;
                  if (!continueClicked && !enterPressed) {
                     return;
                  }

                  // World flags choose a warning in this order: mask 26, then mask 3, whose text
                  // changes when mask 11 is also set, then mask 11 alone. Each warning sets the
                  // message lines, calls ItemComparator.setMode(1) and opens the keyboard; a world
                  // with none of these masks goes straight to resetLogin(false).
                  if ((GameState.worldFlags & ViewUtils.toFlagMask(26)) != 0) {
                     DataDirectory.title = "";
                     DataDirectory.line1 = "This is a <col=00ffff>Beta<col=ffffff> world.";
                     DataDirectory.line2 = "Your normal account will not be affected.";
                     DataDirectory.line3 = "";
                     ItemComparator.setMode(1);
                     TextOption.openKeyboard();
                  } else if ((GameState.worldFlags & ViewUtils.toFlagMask(3)) != 0) {
                     if ((GameState.worldFlags & ViewUtils.toFlagMask(11)) != 0) {
                        DataDirectory.line1 = "This is a <col=ffff00>High Risk <col=ff0000>PvP<col=ffffff> world.";
                        DataDirectory.line2 = "Players can attack each other almost everywhere";
                        DataDirectory.line3 = "and the Protect Item prayer won't work.";
                     } else {
                        DataDirectory.line1 = "This is a <col=ff0000>PvP<col=ffffff> world.";
                        DataDirectory.line2 = "Players can attack each other";
                        DataDirectory.line3 = "almost everywhere.";
                     }

                     DataDirectory.title = "Warning!";
                     ItemComparator.setMode(1);
                     TextOption.openKeyboard();
                  } else if ((GameState.worldFlags & ViewUtils.toFlagMask(11)) != 0) {
                     DataDirectory.line1 = "This is a <col=ffff00>High Risk<col=ffffff> world.";
                     DataDirectory.line2 = "The Protect Item prayer will";
                     DataDirectory.line3 = "not work on this world.";
                     DataDirectory.title = "Warning!";
                     ItemComparator.setMode(1);
                     TextOption.openKeyboard();
                  } else {
                     UiController.resetLogin(false);
                  }

                  break;
               }
               case 1: {
                  // Key 84 runs resetLogin(false) and key 13 runs setMode(0). Both are applied for
                  // each matching key in the queue, so a queue holding both runs both, in order.
                  while (keyboard.nextKey()) {
                     int keyCode = keyboard.keyCode;
                     if (keyCode == 84) {
                        UiController.resetLogin(false);
                        continue;
                     }

                     if (keyCode == 13) {
                        ItemComparator.setMode(0);
                     }
                  }

                  int centerX = TextOption.clickCount;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  // On this screen the left button at topY + 321 calls resetLogin(false), and the
                  // right one calls setMode(0) and returns.
                  if (eventType == 1 && x >= centerX - 155 && x <= centerX - 5 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(false);
                  }

                  int cancelX = TextOption.clickCount;
                  if (eventType == 1 && x >= cancelX + 5 && x <= cancelX + 155 && y >= buttonY - 20 && y <= buttonY + 20) {
                     ItemComparator.setMode(0);
                     return;
                  }

                  return;
               }
               case 2: {
                  // The two input rows are 34 pixels high with no x test: y from fieldTop + 20 to
                  // + 53 focuses field 0, and + 55 to + 88 focuses field 1. y = fieldTop + 54 hits
                  // neither row.
                  int fieldTop = (short) (DataDirectory.topY + 201);
                  if (eventType == 1 && y >= fieldTop + 20 && y < fieldTop + 54) {
                     DataDirectory.focusedField = 0;
                     VallafenActivity activity = Zone.gameInstance.activity;
                     // Focusing field 0 posts an ActivityTask to the UI thread, while focusing
                     // field 1 calls updateView directly.
                     activity.runOnUiThread(new ActivityTask(activity, 0));
                  }

                  if (eventType == 1 && y >= fieldTop + 55 && y < fieldTop + 89) {
                     DataDirectory.focusedField = 1;
                     Zone.gameInstance.activity.updateView();
                  }

                  short linkY = (short) (DataDirectory.topY + 361);
                  // The popup rectangle is tested around its x: a press within half its width on
                  // either side, in the 15 pixels above linkY, switches to mode 5.
                  Rect2 forgotLink = DataDirectory.popup;
                  if (forgotLink != null) {
                     int halfWidth = forgotLink.width / 2;
                     if (eventType == 1) {
                        int linkX = forgotLink.x;
                        if (x >= linkX - halfWidth && x <= halfWidth + linkX && y >= linkY - 15 && y < linkY) {
                           ItemComparator.setMode(5);
                        }
                     }
                  }

                  int centerX = TextOption.clickCount;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  if (eventType == 1 && x >= centerX - 155 && x <= centerX - 5 && y >= buttonY - 20 && y <= buttonY + 20) {
                     // The left button submits through ColorTables.submitLogin and returns before
                     // any keys are read.
                     ColorTables.submitLogin();
                     return;
                  }

                  int left = DataDirectory.centerX;
                  // The right button clears email, password, PersistentStore.name and
                  // AudioResetter.counter, sets showPassword and returns to mode 0. Handling
                  // continues afterwards in the same call.
                  if (eventType == 1 && x >= left + 185 && x <= left + 335 && y >= buttonY - 20 && y <= buttonY + 20) {
                     ItemComparator.setMode(0);
                     DataDirectory.email = "";
                     DataDirectory.password = "";
                     AudioResetter.counter = 0;
                     PersistentStore.name = "";
                     DataDirectory.showPassword = true;
                  }

                  int rememberX = TextOption.clickCount - 117;
                  short rememberY = (short) (DataDirectory.topY + 267);
                  // Both check areas are boxWidth wide and RequestQueue.count high. The hover
                  // flags are refreshed on every call, pressed or not.
                  boolean rememberHovered = x >= rememberX && x < rememberX + ModelDefinition.boxWidth && y >= rememberY && y < rememberY + RequestQueue.count;
                  DataDirectory.hoverEmail = rememberHovered;
                  if (eventType == 1 && rememberHovered) {
                     // Turning rememberUsername off also drops a stored rememberedUsername and
                     // saves settings. Turning it on saves nothing here.
                     boolean previous = GameState.rememberUsername;
                     GameState.rememberUsername = !previous;
                     if (previous && AudioSettings.settings.rememberedUsername != null) {
                        AudioSettings.settings.rememberedUsername = null;
                        Animation.saveState();
                     }
                  }

                  int hideX = TextOption.clickCount + 24;
                  short hideY = (short) (DataDirectory.topY + 267);
                  boolean hideHovered = x >= hideX && x < hideX + ModelDefinition.boxWidth && y >= hideY && y < hideY + RequestQueue.count;
                  DataDirectory.hoverPassword = hideHovered;
                  if (eventType == 1 && hideHovered) {
                     AudioSettings settings = AudioSettings.settings;
                     // Toggling settings.enabled saves at once. Switching it off also clears the
                     // email and the remembered name, saves again and opens the keyboard.
                     settings.enabled = !settings.enabled;
                     Animation.saveState();
                     if (!AudioSettings.settings.enabled) {
                        DataDirectory.email = "";
                        AudioSettings.settings.rememberedUsername = null;
                        Animation.saveState();
                        TextOption.openKeyboard();
                     }
                  }

                  // Keys other than 13 edit the focused field. Key 13 clears the form and returns
                  // to mode 0, as the right button does.
                  while (keyboard.nextKey()) {
                     int keyCode = keyboard.keyCode;
                     if (keyCode != 13) {
                        int field = DataDirectory.focusedField;
                        if (field != 0) {
                           if (field == 1) {
                              // In field 1, key 85 deletes the last character, and 84 or 80 move
                              // focus to field 0. Key 84 then trims the email and checks that
                              // email and password are both non-empty. Only then does it show the
                              // connecting message, call updateFlags(false) and enter game state
                              // 20.
                              if (keyCode == 85 && DataDirectory.password.length() > 0) {
                                 String password = DataDirectory.password;
                                 DataDirectory.password = password.substring(0, password.length() - 1);
                              } else {
                                 int code = keyboard.keyCode;
                                 if (code == 84 || code == 80) {
                                    DataDirectory.focusedField = 0;
                                    VallafenActivity activity = Zone.gameInstance.activity;
                                    activity.runOnUiThread(new ActivityTask(activity, 0));
                                    if (keyboard.keyCode == 84) {
                                       if ((DataDirectory.email = DataDirectory.email.trim()).length() == 0) {
                                          SceneLoader.setConfig("", "Please enter your email address.", "");
                                          return;
                                       }

                                       if (DataDirectory.password.length() == 0) {
                                          SceneLoader.setConfig("", "Please enter your password.", "");
                                          return;
                                       }

                                       SceneLoader.setConfig("", "Connecting to server...", "");
                                       Alignment.updateFlags(false);
                                       MapZone.setGameState(20);
                                       Zone.gameInstance.activity.refreshView();
                                       return;
                                    }
                                 }
                              }

                              // The shortcut key 67 held with 82 or 87 types nothing.
                              if ((keyboard.isKeyHeld(82) || keyboard.isKeyHeld(87)) && keyboard.keyCode == 67) {
                                 continue;
                              }

                              // A character is appended only when isPrintable accepts it, it
                              // appears in the allowed set and the password is shorter than 20, so
                              // at most 20 characters are kept.
                              if (CharClassifier.isPrintable(keyboard.keyChar)
                                    && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00ef\u00bf\u00bd$%^&*()-_=+[{]};:'@#~,<.>/?\\| "
                                    .indexOf(keyboard.keyChar) != -1 && DataDirectory.password.length() < 20) {
                                 DataDirectory.password = DataDirectory.password + keyboard.keyChar;
                              }
                           }

                           continue;
                        }

                        // In field 0, key 85 deletes and 84 or 80 move focus to field 1 without
                        // submitting. An allowed character is appended while the email is shorter
                        // than 320 characters.
                        char keyChar = keyboard.keyChar;
                        for (int index = 0; index < 97 && keyChar
                              != "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00ef\u00bf\u00bd$%^&*()-_=+[{]};:'@#~,<.>/?\\| "
                              .charAt(index); index++) {
                        }

                        if (keyboard.keyCode == 85 && DataDirectory.email.length() > 0) {
                           String email = DataDirectory.email;
                           DataDirectory.email = email.substring(0, email.length() - 1);
                        }

                        int code = keyboard.keyCode;
                        if (code == 84 || code == 80) {
                           DataDirectory.focusedField = 1;
                        }

                        if ("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00ef\u00bf\u00bd$%^&*()-_=+[{]};:'@#~,<.>/?\\| "
                              .indexOf(keyboard.keyChar) != -1 && DataDirectory.email.length() < 320) {
                           DataDirectory.email = DataDirectory.email + keyboard.keyChar;
                        }

                        continue;
                     }

                     ItemComparator.setMode(0);
                     DataDirectory.email = "";
                     DataDirectory.password = "";
                     AudioResetter.counter = 0;
                     PersistentStore.name = "";
                     DataDirectory.showPassword = true;
                  }

                  return;
               }
               case 3: {
                  // The Rect2 that measure returns for this text line serves as the hit area of
                  // the link inside it.
                  Rect2 launcherLink = titleFont.measure(25, 46, DataDirectory.centerX + 180, (short) (DataDirectory.topY + 241),
                        "need to log in using the <u=ffd200><col=ffd200>Jagex Launcher</col></u> instead.");
                  if (eventType == 1 && launcherLink.contains(x, y)) {
                     EventQueue2.openUrl("https://game-site.example/downloads", true);
                  }

                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 276);
                  // The upper button at topY + 276 calls resetLogin(false). The lower button at
                  // topY + 326 opens a page and returns.
                  if (eventType == 1 && x >= left + 105 && x <= left + 255 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(false);
                  }

                  int linkLeft = DataDirectory.centerX;
                  short linkY = (short) (DataDirectory.topY + 326);
                  if (eventType == 1 && x >= linkLeft + 105 && x <= linkLeft + 255 && y >= linkY - 20 && y <= linkY + 20) {
                     EventQueue2.openUrl("https://game-site.example/lostpassword", true);
                     return;
                  }

                  break;
               }
               case 4: {
                  // Unless the activity's panLeft flag is set, updateView runs on every call on
                  // this screen.
                  if (!VallafenActivity.panLeft) {
                     Zone.gameInstance.activity.updateView();
                  }

                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  if (eventType == 1 && x >= left + 25 && x <= left + 175 && y >= buttonY - 20 && y <= buttonY + 20) {
                     // The PIN text must be exactly six characters. This screen appends only
                     // digits, so parseInt gets 0 to 999999, which moves into
                     // AudioResetter.counter while the text is cleared.
                     if (PersistentStore.name.length() != 6) {
                        SceneLoader.setConfig("", "Please enter a 6-digit PIN.", "");
                        Zone.gameInstance.activity.updateView();
                        return;
                     }

                     AudioResetter.counter = Integer.parseInt(PersistentStore.name);
                     PersistentStore.name = "";
                     // updateFlags receives true on this PIN path, while screen 2's password path
                     // passes false.
                     Alignment.updateFlags(true);
                     SceneLoader.setConfig("", "Connecting to server...", "");
                     MapZone.setGameState(20);
                     Zone.gameInstance.activity.refreshView();
                     return;
                  }

                  if (eventType == 1) {
                     int toggleLeft = DataDirectory.centerX;
                     // The showPassword toggle and the page link below use absolute y ranges, 263
                     // to 296 and 351 to 363, not offsets from topY.
                     if (x >= toggleLeft + 171 && x <= toggleLeft + 310 && y >= 263 && y <= 296) {
                        DataDirectory.showPassword ^= true;
                     }
                  }

                  if (eventType == 1) {
                     int linkLeft = DataDirectory.centerX;
                     if (x >= linkLeft + 146 && x <= linkLeft + 214 && y >= 351 && y <= 363) {
                        EventQueue2.openUrl("https://game-site.example/lostpassword", true);
                     }
                  }

                  int cancelLeft = DataDirectory.centerX;
                  if (eventType == 1 && x >= cancelLeft + 185 && x <= cancelLeft + 335 && y >= buttonY - 20 && y <= buttonY + 20) {
                     ItemComparator.setMode(0);
                     DataDirectory.email = "";
                     DataDirectory.password = "";
                     AudioResetter.counter = 0;
                     PersistentStore.name = "";
                  }

                  while (keyboard.nextKey()) {
                     // isDigit is worked out per key by scanning the ten digit characters.
                     boolean isDigit = false;
                     for (int index = 0; index < 10; ++index) {
                        if (keyboard.keyChar == "1234567890".charAt(index)) {
                           isDigit = true;
                           break;
                        }
                     }

                     int keyCode = keyboard.keyCode;
                     // Key 13 clears all fields and returns to mode 0. Other keys delete on 85,
                     // submit on 84 under the same six-character rule, or append a digit while
                     // fewer than six are held.
                     if (keyCode == 13) {
                        ItemComparator.setMode(0);
                        DataDirectory.email = "";
                        DataDirectory.password = "";
                        AudioResetter.counter = 0;
                        PersistentStore.name = "";
                     } else {
                        if (keyCode == 85 && PersistentStore.name.length() > 0) {
                           String pin = PersistentStore.name;
                           PersistentStore.name = pin.substring(0, pin.length() - 1);
                        }

                        if (keyboard.keyCode == 84) {
                           if (PersistentStore.name.length() != 6) {
                              SceneLoader.setConfig("", "Please enter a 6-digit PIN.", "");
                              return;
                           }

                           AudioResetter.counter = Integer.parseInt(PersistentStore.name);
                           PersistentStore.name = "";
                           Alignment.updateFlags(true);
                           SceneLoader.setConfig("", "Connecting to server...", "");
                           MapZone.setGameState(20);
                           Zone.gameInstance.activity.refreshView();
                           return;
                        }

                        if (isDigit && PersistentStore.name.length() < 6) {
                           PersistentStore.name = PersistentStore.name + keyboard.keyChar;
                        }
                     }
                  }

                  break;
               }
               case 5: {
                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  if (eventType == 1 && x >= left + 25 && x <= left + 175 && y >= buttonY - 20 && y <= buttonY + 20) {
                     // Trimming writes back to DataDirectory.email before the empty check, so
                     // surrounding spaces are removed even when the requests go ahead.
                     if ((DataDirectory.email = DataDirectory.email.trim()).length() == 0) {
                        SceneLoader.setConfig("Please enter your username.", "If you created your account after November",
                              "2010, this will be the creation email address.");
                     } else {
                        long sessionKey;
                        // The first request posts data1=req and reads up to 1000 bytes. Only a
                        // reply that ends before filling the buffer yields a session key, read
                        // with readLong from offset 0; a full buffer or any exception leaves
                        // sessionKey at 0.
                        fetchKey: {
                           try {
                              URLConnection connection = new URL(CharsetTable.baseUrl() + "m=accountappeal/login.ws")
                                    .openConnection();
                              connection.setRequestProperty("connection", "close");
                              connection.setDoInput(true);
                              connection.setDoOutput(true);
                              // The connect timeout is 5000 ms; no read timeout is set here.
                              connection.setConnectTimeout(5000);
                              try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                              writer.write("data1=req");
                              writer.flush();
                              try (InputStream inputStream = connection.getInputStream()) {
                              Reader buffer = new Reader(new byte[1000]);
                              int read;
                              do {
                                 byte[] data = buffer.data;
                                 int position = buffer.position;
                                 read = inputStream.read(data, position, 1000 - position);
                                 if (read == -1) {
                                    buffer.position = 0;
                                    sessionKey = buffer.readLong();
                                    break fetchKey;
                                 }
                              } while ((buffer.position += read) < 1000);
                              }
                              }
                           } catch (Exception exception) {
                           }

                           sessionKey = 0L;
                        }

                        int result;
                        request: {
                           // A zero session key skips the second request and reports result 5.
                           if (sessionKey != 0L) {
                              String email = DataDirectory.email;
                              // The XTEA key mixes two random words with the session key split
                              // into high and low halves: key 0x0000000100000002 gives words 2 and
                              // 3 the values 1 and 2.
                              int[] xteaKeys = new int[4];
                              Random random = new SecureRandom();
                              Reader keyBlock = new Reader(128);
                              Reader randomBlock = new Reader(128);
                              xteaKeys[0] = random.nextInt();
                              xteaKeys[1] = random.nextInt();
                              xteaKeys[2] = (int) (sessionKey >> 32);
                              xteaKeys[3] = (int) sessionKey;
                              // The key block holds the leading byte 10, random filler, the two
                              // random key words, the session key and a zero long. It is then
                              // RSA-encrypted with the login's key (GameConnection.encryptRsa).
                              keyBlock.writeByte(10);
                              for (int index = 0; index < 4; ++index) {
                                 keyBlock.writeInt(random.nextInt());
                              }

                              keyBlock.writeInt(xteaKeys[0]);
                              keyBlock.writeInt(xteaKeys[1]);
                              keyBlock.writeLong(sessionKey);
                              keyBlock.writeLong(0L);
                              for (int index = 0; index < 4; ++index) {
                                 keyBlock.writeInt(random.nextInt());
                              }

                              GameConnection.encryptRsa(keyBlock);
                              // randomBlock is a second RSA block: byte 10, random ints and longs,
                              // and whatever DecodeTables.appendRandom writes.
                              randomBlock.writeByte(10);
                              for (int index = 0; index < 3; ++index) {
                                 randomBlock.writeInt(random.nextInt());
                              }

                              randomBlock.writeLong(random.nextLong());
                              randomBlock.writeSixByteLong(random.nextLong());
                              DecodeTables.appendRandom(randomBlock);
                              randomBlock.writeLong(random.nextLong());
                              GameConnection.encryptRsa(randomBlock);
                              // The email block is padded to a multiple of 8 bytes before XTEA: a
                              // stringSize of 13 rounds up to 16.
                              int length = ItemDefinition.stringSize(email);
                              int remainder = length % 8;
                              if (remainder != 0) {
                                 length += 8 - remainder;
                              }

                              Reader emailBlock = new Reader(length);
                              emailBlock.writeCString(email);
                              emailBlock.position = length;
                              emailBlock.encryptXtea(xteaKeys);
                              // The packet layout is byte 2, a one-byte length and the key block,
                              // a one-byte length and the random block, then a two-byte length and
                              // the email block. The extra 5 bytes are the type byte plus the
                              // three length fields.
                              Reader packet = new Reader(randomBlock.position + keyBlock.position + emailBlock.position + 5);
                              packet.writeByte(2);
                              packet.writeByte(keyBlock.position);
                              packet.writeBytes(keyBlock.position, keyBlock.data);
                              packet.writeByte(randomBlock.position);
                              packet.writeBytes(randomBlock.position, randomBlock.data);
                              packet.writeShort(emailBlock.position);
                              packet.writeBytes(emailBlock.position, emailBlock.data);
                              // The packet buffer is Base64-encoded, then URL-encoded and posted
                              // as data2 together with a dest value.
                              String encoded = ScriptJob.encodeBase64(packet.data);
                              try {
                                 URLConnection connection = new URL(CharsetTable.baseUrl() + "m=accountappeal/login.ws")
                                       .openConnection();
                                 connection.setDoInput(true);
                                 connection.setDoOutput(true);
                                 connection.setConnectTimeout(5000);
                                 try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                                 writer.write("data2=" + TerrainRegion.urlEncode(encoded) + "&dest="
                                       + TerrainRegion.urlEncode("passwordchoice.ws"));
                                 writer.flush();
                                 try (InputStream inputStream = connection.getInputStream()) {
                                 Reader response = new Reader(new byte[1000]);
                                 int read;
                                 do {
                                    byte[] data = response.data;
                                    int position = response.position;
                                    read = inputStream.read(data, position, 1000 - position);
                                    if (read == -1) {
                                       writer.close();
                                       inputStream.close();
                                       String reply = new String(response.data);
                                       // Plain-text replies are matched before decryption, and
                                       // their prefixes map to results 4, 7, 3 and 6.
                                       if (reply.startsWith("OFFLINE")) {
                                          result = 4;
                                          break request;
                                       }

                                       if (reply.startsWith("WRONG")) {
                                          result = 7;
                                          break request;
                                       }

                                       if (reply.startsWith("RELOAD")) {
                                          result = 3;
                                          break request;
                                       }

                                       if (reply.startsWith("Not permitted for social network accounts.")) {
                                          result = 6;
                                          break request;
                                       }

                                       // Any other reply is XTEA-decrypted in place. Trailing zero
                                       // bytes are trimmed by moving position back, so zero
                                       // padding after the text is dropped.
                                       response.decryptXtea(xteaKeys);
                                       int end;
                                       while (true) {
                                          end = response.position;
                                          if (end <= 0) {
                                             break;
                                          }

                                          if (response.data[end - 1] != 0) {
                                             break;
                                          }

                                          response.position = end - 1;
                                       }

                                       String url = new String(response.data, 0, end);
                                       try {
                                          // Building a URL only checks the text. A malformed one
                                          // breaks out of the read loop and ends in result 5.
                                          new URL(url);
                                       } catch (MalformedURLException malformed) {
                                          break;
                                       }

                                       EventQueue2.openUrl(url, true);
                                       result = 2;
                                       break request;
                                    }
                                 } while ((response.position += read) < 1000);

                                 // Filling all 1000 bytes without reaching end of stream also
                                 // gives result 5.
                                 result = 5;
                                 }
                                 }
                              } catch (Throwable throwable) {
                                 throwable.printStackTrace();
                                 result = 5;
                              }
                           } else {
                              result = 5;
                           }
                        }

                        // Results 3 and 6 show the same message, and result 2 also switches to
                        // mode 6.
                        switch (result) {
                           case 2:
                              SceneLoader.setConfig("", "Page has opened in the browser.", "");
                              ItemComparator.setMode(6);
                              break;
                           case 3:
                              SceneLoader.setConfig("", "Error connecting to server.", "");
                              break;
                           case 4:
                              SceneLoader.setConfig("The part of the website you are trying",
                                    "to connect to is offline at the moment.",
                                    "Please try again later.");
                              break;
                           case 5:
                              SceneLoader.setConfig("Sorry, there was an error trying to",
                                    "log you in to this part of the website.",
                                    "Please try again later.");
                              break;
                           case 6:
                              SceneLoader.setConfig("", "Error connecting to server.", "");
                              break;
                           case 7:
                              SceneLoader.setConfig("You must enter a valid login to proceed. For accounts",
                                    "created after 24th November 2010, please use your",
                                    "email address. Otherwise please use your username.");
                              break;
                           default:
                              break;
                        }
                     }

                     return;
                  }

                  int cancelLeft = DataDirectory.centerX;
                  // The right button leaves through resetLogin(true).
                  if (eventType == 1 && x >= cancelLeft + 185 && x <= cancelLeft + 335 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(true);
                  }

                  short linkY = (short) (DataDirectory.topY + 361);
                  // This is the same centred link test as the popup on screen 2, but it opens a
                  // page instead of switching mode.
                  Rect2 discordLink = DataDirectory.popup;
                  if (discordLink != null) {
                     int halfWidth = discordLink.width / 2;
                     if (eventType == 1) {
                        int linkX = discordLink.x;
                        if (x >= linkX - halfWidth && x <= halfWidth + linkX && y >= linkY - 15 && y < linkY) {
                           EventQueue2.openUrl("https://discord.gg/example-invite", true);
                        }
                     }
                  }

                  // Key 13 runs resetLogin(true), 85 deletes, and 84 runs the same two-request
                  // flow as the left button. Allowed characters are appended while the email is
                  // shorter than 320 characters.
                  while (keyboard.nextKey()) {
                     boolean validChar = false;
                     for (int index = 0; index < 97; ++index) {
                        if (keyboard.keyChar == "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!\"\u00ef\u00bf\u00bd$%^&*()-_=+[{]};:'@#~,<.>/?\\| "
                              .charAt(index)) {
                           validChar = true;
                           break;
                        }
                     }

                     int keyCode = keyboard.keyCode;
                     if (keyCode == 13) {
                        UiController.resetLogin(true);
                     } else {
                        if (keyCode == 85 && DataDirectory.email.length() > 0) {
                           String email = DataDirectory.email;
                           DataDirectory.email = email.substring(0, email.length() - 1);
                        }

                        if (keyboard.keyCode == 84) {
                           if ((DataDirectory.email = DataDirectory.email.trim()).length() == 0) {
                              SceneLoader.setConfig("Please enter your username.",
                                    "If you created your account after November",
                                    "2010, this will be the creation email address.");
                           } else {
                              // sessionKey stays 0 unless the first reply ends before 1000 bytes,
                              // and a 0 key sends the flow to result 5.
                              long sessionKey = 0L;
                              fetchKey: {
                                 try {
                                    URLConnection connection = new URL(CharsetTable.baseUrl() + "m=accountappeal/login.ws")
                                          .openConnection();
                                    connection.setRequestProperty("connection", "close");
                                    connection.setDoInput(true);
                                    connection.setDoOutput(true);
                                    connection.setConnectTimeout(5000);
                                    try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                                    writer.write("data1=req");
                                    writer.flush();
                                    try (InputStream inputStream = connection.getInputStream()) {
                                    Reader buffer = new Reader(new byte[1000]);
                                    int read;
                                    do {
                                       byte[] data = buffer.data;
                                       int position = buffer.position;
                                       read = inputStream.read(data, position, 1000 - position);
                                       if (read == -1) {
                                          buffer.position = 0;
                                          sessionKey = buffer.readLong();
                                          break fetchKey;
                                       }
                                    } while ((buffer.position += read) < 1000);

                                    sessionKey = 0L;
                                    }
                                    }
                                 } catch (Exception exception) {
                                 }
                              }

                              int result;
                              request: {
                                 if (0L != sessionKey) {
                                    String email = DataDirectory.email;
                                    int[] xteaKeys = new int[4];
                                    Random random = new SecureRandom();
                                    Reader keyBlock = new Reader(128);
                                    Reader randomBlock = new Reader(128);
                                    xteaKeys[0] = random.nextInt();
                                    xteaKeys[1] = random.nextInt();
                                    xteaKeys[2] = (int) (sessionKey >> 32);
                                    xteaKeys[3] = (int) sessionKey;
                                    keyBlock.writeByte(10);
                                    for (int index = 0; index < 4; ++index) {
                                       keyBlock.writeInt(random.nextInt());
                                    }

                                    keyBlock.writeInt(xteaKeys[0]);
                                    keyBlock.writeInt(xteaKeys[1]);
                                    keyBlock.writeLong(sessionKey);
                                    keyBlock.writeLong(0L);
                                    for (int index = 0; index < 4; ++index) {
                                       keyBlock.writeInt(random.nextInt());
                                    }

                                    GameConnection.encryptRsa(keyBlock);
                                    randomBlock.writeByte(10);
                                    for (int index = 0; index < 3; ++index) {
                                       randomBlock.writeInt(random.nextInt());
                                    }

                                    randomBlock.writeLong(random.nextLong());
                                    randomBlock.writeSixByteLong(random.nextLong());
                                    DecodeTables.appendRandom(randomBlock);
                                    randomBlock.writeLong(random.nextLong());
                                    GameConnection.encryptRsa(randomBlock);
                                    int length = ItemDefinition.stringSize(email);
                                    int remainder = length % 8;
                                    if (remainder != 0) {
                                       length += 8 - remainder;
                                    }

                                    Reader emailBlock = new Reader(length);
                                    emailBlock.writeCString(email);
                                    emailBlock.position = length;
                                    emailBlock.encryptXtea(xteaKeys);
                                    Reader packet = new Reader(emailBlock.position + randomBlock.position + keyBlock.position + 5);
                                    packet.writeByte(2);
                                    packet.writeByte(keyBlock.position);
                                    packet.writeBytes(keyBlock.position, keyBlock.data);
                                    packet.writeByte(randomBlock.position);
                                    packet.writeBytes(randomBlock.position, randomBlock.data);
                                    packet.writeShort(emailBlock.position);
                                    packet.writeBytes(emailBlock.position, emailBlock.data);
                                    String encoded = ScriptJob.encodeBase64(packet.data);
                                    try {
                                       URLConnection connection = new URL(CharsetTable.baseUrl()
                                             + "m=accountappeal/login.ws").openConnection();
                                       connection.setDoInput(true);
                                       connection.setDoOutput(true);
                                       connection.setConnectTimeout(5000);
                                       OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                                       writer.write("data2=" + TerrainRegion.urlEncode(encoded) + "&dest="
                                             + TerrainRegion.urlEncode("passwordchoice.ws"));
                                       writer.flush();
                                       InputStream inputStream = connection.getInputStream();
                                       Reader response = new Reader(new byte[1000]);
                                       int read;
                                       do {
                                          byte[] data = response.data;
                                          int position = response.position;
                                          read = inputStream.read(data, position, 1000 - position);
                                          if (read == -1) {
                                             writer.close();
                                             inputStream.close();
                                             String reply = new String(response.data);
                                             if (reply.startsWith("OFFLINE")) {
                                                result = 4;
                                                break request;
                                             }

                                             if (reply.startsWith("WRONG")) {
                                                result = 7;
                                                break request;
                                             }

                                             if (reply.startsWith("RELOAD")) {
                                                result = 3;
                                                break request;
                                             }

                                             if (reply.startsWith("Not permitted for social network accounts.")) {
                                                result = 6;
                                                break request;
                                             }

                                             response.decryptXtea(xteaKeys);
                                             int end;
                                             while (true) {
                                                end = response.position;
                                                if (end <= 0) {
                                                   break;
                                                }

                                                if (response.data[end - 1] != 0) {
                                                   break;
                                                }

                                                response.position = end - 1;
                                             }

                                             String url = new String(response.data, 0, end);
                                             try {
                                                new URL(url);
                                             } catch (MalformedURLException malformed) {
                                                break;
                                             }

                                             EventQueue2.openUrl(url, true);
                                             result = 2;
                                             break request;
                                          }
                                       } while ((response.position += read) < 1000);

                                       result = 5;
                                    } catch (Throwable throwable) {
                                       throwable.printStackTrace();
                                       result = 5;
                                    }
                                 } else {
                                    result = 5;
                                 }
                              }

                              switch (result) {
                                 case 2:
                                    SceneLoader.setConfig("", "Page has opened in the browser.", "");
                                    ItemComparator.setMode(6);
                                    break;
                                 case 3:
                                    SceneLoader.setConfig("", "Error connecting to server.", "");
                                    break;
                                 case 4:
                                    SceneLoader.setConfig("The part of the website you are trying",
                                          "to connect to is offline at the moment.",
                                          "Please try again later.");
                                    break;
                                 case 5:
                                    SceneLoader.setConfig("Sorry, there was an error trying to",
                                          "log you in to this part of the website.",
                                          "Please try again later.");
                                    break;
                                 case 6:
                                    SceneLoader.setConfig("", "Error connecting to server.", "");
                                    break;
                                 case 7:
                                    SceneLoader.setConfig("You must enter a valid login to proceed. For accounts",
                                          "created after 24th November 2010, please use your",
                                          "email address. Otherwise please use your username.");
                                    break;
                                 default:
                                    break;
                              }
                           }

                           return;
                        }

                        if (validChar && DataDirectory.email.length() < 320) {
                           DataDirectory.email = DataDirectory.email + keyboard.keyChar;
                        }
                     }
                  }

                  break;
               }
               case 6: {
                  // resetLogin(true) runs once for each key 84 or 13 in the queue.
                  while (keyboard.nextKey()) {
                     int keyCode = keyboard.keyCode;
                     if (keyCode != 84 && keyCode != 13) {
                        continue;
                     }

                     UiController.resetLogin(true);
                  }

                  short buttonY = (short) (DataDirectory.topY + 321);
                  // Any press inside the 40-pixel band around topY + 321 counts as the button,
                  // whatever its x.
                  if (eventType == 1 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(true);
                  }

                  return;
               }
               case 7: {
                  int centerX = TextOption.clickCount;
                  // The digit row spans from 150 pixels left of clickCount to 155 pixels right of
                  // it and is 40 pixels high; bandIndexAt maps the x position to a digit index.
                  int fieldLeft = centerX - 150;
                  short fieldTop = (short) (DataDirectory.topY + 231);
                  if (eventType == 1 && x >= fieldLeft && x <= centerX + 155 && y >= fieldTop && y <= fieldTop + 40) {
                     DataDirectory.digitIndex = ScriptOpcodes.bandIndexAt(fieldLeft, x);
                  }

                  int left = DataDirectory.centerX;
                  // The confirm box uses absolute y 301 to 341 and enters game state 50 only when
                  // MapRenderer.validateBirthDate accepts the digits.
                  if (eventType == 1 && x >= left + 25 && x <= left + 175 && y >= 301 && y <= 341 && MapRenderer.validateBirthDate()) {
                     MapZone.setGameState(50);
                     return;
                  }

                  int cancelLeft = DataDirectory.centerX;
                  if (eventType == 1 && x >= cancelLeft + 185 && x <= cancelLeft + 335 && y >= 301 && y <= 341) {
                     // Cancelling replaces the eight digit slots with a fresh empty array before
                     // resetLogin(true).
                     DataDirectory.digits = new String[8];
                     UiController.resetLogin(true);
                  }

                  while (keyboard.nextKey()) {
                     int keyCode = keyboard.keyCode;
                     // Key 101 clears the current slot without moving the cursor.
                     if (keyCode == 101) {
                        DataDirectory.digits[DataDirectory.digitIndex] = null;
                     }

                     // Key 85 first steps back one slot when the current slot is empty and not
                     // slot 0, then clears. With digits 1, 9, 8 in slots 0 to 2 and digitIndex 3,
                     // it moves to slot 2 and clears the 8.
                     if (keyCode == 85) {
                        String[] digits = DataDirectory.digits;
                        int index = DataDirectory.digitIndex;
                        if (digits[index] == null && index > 0) {
                           --index;
                           DataDirectory.digitIndex = index;
                        }

                        DataDirectory.digits[DataDirectory.digitIndex] = null;
                     }

                     char keyChar = keyboard.keyChar;
                     // A digit fills the current slot and advances the cursor, which stops at slot
                     // 7, so digits typed past the eighth overwrite slot 7.
                     if (keyChar >= '0' && keyChar <= '9') {
                        DataDirectory.digits[DataDirectory.digitIndex] = "" + keyboard.keyChar;
                        int index = DataDirectory.digitIndex;
                        if (index < 7) {
                           ++index;
                           DataDirectory.digitIndex = index;
                        }
                     }

                     // Key 84 returns after the validation attempt, leaving any later keys in the
                     // queue.
                     if (keyboard.keyCode == 84) {
                        if (MapRenderer.validateBirthDate()) {
                           MapZone.setGameState(50);
                        }

                        return;
                     }
                  }

                  break;
               }
               case 8: {
                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  // The left button opens a page, shows the browser message and switches to mode
                  // 6. The right button calls resetLogin(true).
                  if (eventType == 1 && x >= left + 25 && x <= left + 175 && y >= buttonY - 20 && y <= buttonY + 20) {
                     EventQueue2.openUrl("https://game-site.example/privacy-policy/", true);
                     SceneLoader.setConfig("", "Page has opened in the browser.", "");
                     ItemComparator.setMode(6);
                     return;
                  }

                  int cancelLeft = DataDirectory.centerX;
                  if (eventType == 1 && x >= cancelLeft + 185 && x <= cancelLeft + 335 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(true);
                  }

                  break;
               }
               case 9: {
                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 311);
                  // keyCode is read directly here without draining the queue through nextKey. Key
                  // 84 or 13, or a press in the box from centerX + 105 to + 255 around topY + 311,
                  // calls resetLogin(false).
                  int keyCode = keyboard.keyCode;
                  if (keyCode != 84 && keyCode != 13) {
                     if (eventType != 1 || x < left + 105) {
                        return;
                     }

                     if (x > left + 255 || y < buttonY - 20 || y > buttonY + 20) {
                        return;
                     }
                  }

                  UiController.resetLogin(false);
                  break;
               }
               case 10: {
                  int left = DataDirectory.centerX;
                  int top = (short) (DataDirectory.topY + 209);
                  // Key 84, or a press from centerX + 71 to + 289 and from topY + 209 to + 277,
                  // starts the connection.
                  if (keyboard.keyCode != 84) {
                     if (eventType != 1 || x < left + 71) {
                        return;
                     }

                     if (x > left + 289 || y < top) {
                        return;
                     }

                     if (y > top + 68) {
                        return;
                     }
                  }

                  SceneLoader.setConfig("", "Connecting to server...", "");
                  // loginMethod is set before updateFlags(false) and before the move to game state
                  // 20.
                  GameState.loginMethod = ActionKind.defaultKind;
                  Alignment.updateFlags(false);
                  MapZone.setGameState(20);
                  Zone.gameInstance.activity.refreshView();
                  break;
               }
               case 12: {
                  int centerX = TextOption.clickCount;
                  short textY = (short) (DataDirectory.topY + 233);
                  Rect2 termsLink = smallFont.measure(0, 30, centerX, textY,
                        "<col=ffd200>terms of use</col>, <col=ffd200>privacy policy</col>, and <col=ffd200>end user licence</col>");
                  Rect2 privacyLink = smallFont.measure(32, 32, centerX, textY,
                        "<col=ffd200>terms of use</col>, <col=ffd200>privacy policy</col>, and <col=ffd200>end user licence</col>");
                  Rect2 licenceLink = smallFont.measure(70, 34, centerX, textY,
                        "<col=ffd200>terms of use</col>, <col=ffd200>privacy policy</col>, and <col=ffd200>end user licence</col>");
                  Rect2 agreementLink = smallFont.measure(0, 34, centerX, textY + 17, "<col=ffd200>agreement (EULA)</col>.");
                  if (eventType == 1) {
                     if (termsLink.contains(x, y)) {
                        EventQueue2.openUrl("https://game-site.example/privacy-policy/", true);
                     } else if (privacyLink.contains(x, y)) {
                        EventQueue2.openUrl("https://game-site.example/privacy-policy/", true);
                     } else if (licenceLink.contains(x, y) || agreementLink.contains(x, y)) {
                        EventQueue2.openUrl("https://game-site.example/privacy-policy/", true);
                     }
                  }

                  int acceptX = TextOption.clickCount;
                  short buttonY = (short) (DataDirectory.topY + 311);
                  if (eventType == 1 && x >= acceptX - 155 && x <= acceptX - 5 && y >= buttonY - 20 && y <= buttonY + 20) {
                     // Accepting stores the volume level before resetLogin(true).
                     AudioSettings.settings.level = GameState.volumeLevel;
                     UiController.resetLogin(true);
                  }

                  int declineX = TextOption.clickCount;
                  if (eventType == 1 && x >= declineX + 5 && x <= declineX + 155 && y >= buttonY - 20 && y <= buttonY + 20) {
                     // Declining moves to screen 13, whose only button also calls
                     // resetLogin(true).
                     DataDirectory.loginIndex = 13;
                  }

                  break;
               }
               case 13: {
                  int centerX = TextOption.clickCount;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  // A single button centred on clickCount, 75 pixels to either side.
                  if (eventType == 1 && x >= centerX - 75 && x <= centerX + 75 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(true);
                  }

                  break;
               }
               case 14: {
                  int messageType = DataDirectory.messageType;
                  String url;
                  // messageType 0 and 2 pick the same page and 1 picks another. Any other value
                  // calls resetLogin(false) immediately and leaves the url empty.
                  if (messageType != 0) {
                     if (messageType == 1) {
                        url = "https://game-site.example/lostpassword";
                     } else if (messageType != 2) {
                        UiController.resetLogin(false);
                        url = "";
                     } else {
                        url = "https://discord.gg/example-invite";
                     }
                  } else {
                     url = "https://discord.gg/example-invite";
                  }

                  int left = DataDirectory.centerX;
                  // The first button uses absolute y 256 to 296, and the second uses topY + 306 to
                  // + 346.
                  if (eventType == 1 && x >= left + 105 && x <= left + 255 && y >= 256 && y <= 296) {
                     EventQueue2.openUrl(url, true);
                     SceneLoader.setConfig("", "Page has opened in the browser.", "");
                     ItemComparator.setMode(6);
                     return;
                  }

                  short buttonY = (short) (DataDirectory.topY + 326);
                  if (eventType == 1 && x >= left + 105 && x <= left + 255 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(false);
                  }

                  break;
               }
               case 24: {
                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 301);
                  // The only button on this screen calls resetLogin(false).
                  if (eventType == 1 && x >= left + 105 && x <= left + 255 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(false);
                  }

                  break;
               }
               case 32: {
                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 321);
                  // As on screen 8, the left button opens a page and switches to mode 6, and the
                  // right button calls resetLogin(true).
                  if (eventType == 1 && x >= left + 25 && x <= left + 175 && y >= buttonY - 20 && y <= buttonY + 20) {
                     EventQueue2.openUrl("https://discord.gg/example-invite", true);
                     SceneLoader.setConfig("", "Page has opened in the browser.", "");
                     ItemComparator.setMode(6);
                     return;
                  }

                  int cancelLeft = DataDirectory.centerX;
                  if (eventType == 1 && x >= cancelLeft + 185 && x <= cancelLeft + 335 && y >= buttonY - 20 && y <= buttonY + 20) {
                     UiController.resetLogin(true);
                  }

                  break;
               }
               case 33: {
                  int left = DataDirectory.centerX;
                  short buttonY = (short) (DataDirectory.topY + 276);
                  // The upper button opens a page without returning. The lower button at topY +
                  // 326 calls resetLogin(true).
                  if (eventType == 1 && x >= left + 105 && x <= left + 255 && y >= buttonY - 20 && y <= buttonY + 20) {
                     EventQueue2.openUrl("https://game-site.example/downloads", true);
                  }

                  int backLeft = DataDirectory.centerX;
                  short backY = (short) (DataDirectory.topY + 326);
                  if (eventType == 1 && x >= backLeft + 105 && x <= backLeft + 255 && y >= backY - 20 && y <= backY + 20) {
                     UiController.resetLogin(true);
                  }

                  break;
               }
               // Screens without a case, such as 11 or 15, take no input here.
               default:
                  break;
            }
         }
      }
   }
}
