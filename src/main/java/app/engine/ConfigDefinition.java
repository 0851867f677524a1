/*
 * Holds a definition decoded from bytes: a header, per-entry arrays indexed in parallel from 0 to
 * size-1, optional extra long and string values, and a map of typed parameters. The constructor
 * reads everything from a Reader in a versioned format (versions 1 to 6), then calls findBestIndex
 * to mark the entry with the largest key byte. addEntry appends entries later, growing all
 * parallel arrays together and marking the first one added when none is marked yet. rebuildTile is
 * a static helper that shares no state with instances: it chooses which ground items one scene
 * tile shows.
 */
package app.engine;

import app.view.ViewUtils;

public final class ConfigDefinition {
   /** The title screen's rune animation, made by ViewUtils.loadTitleScreen. */
   public static NodeQueue nodeQueue;

   public int checksum;
   public String name;
   public int size;
   public int extraCount;
   /**
    * Set from bit 0 of the flags byte; when true every entry carries a long in longValues and
    * addEntry demands a positive long.
    */
   public boolean hasLongKeys;
   /**
    * Set from bit 1 of the flags byte; when true entries carry a string in stringKeys and addEntry
    * demands a non-empty string.
    */
   public boolean hasStringKeys;
   public long[] longValues;
   public String[] stringKeys;
   public long[] extraLongs;
   public String[] extraStrings;
   /**
    * Read from the stream only for version 2 and later; otherwise left at 0, as for entries added
    * by addEntry.
    */
   public int[] sortKeys;
   public int[] intValues;
   /**
    * Per-entry level, read as an unsigned short from version 5 on; addEntry stores its column
    * argument here.
    */
   public int[] levels;
   public boolean[] flags;
   public byte dataType;
   public byte dataFlag;
   public byte dataMode;
   public byte dataExtra;
   public boolean flagged;
   /**
    * Index of the entry whose key byte is 126, or -1 with no entries; set by findBestIndex, or by
    * the first addEntry call made while it is -1.
    */
   public int firstIndex;
   /**
    * Index of an entry with key byte 125 as chosen by findBestIndex, or -1 when none qualifies.
    */
   public int maxIndex;
   /**
    * One marker byte per entry; findBestIndex treats the largest as the primary entry and rewrites
    * it to 126.
    */
   public byte[] keyBytes;
   /**
    * Typed parameters keyed by a 30-bit id; null when the version is below 3 or the stored count
    * is 0.
    */
   public LongHashMap parameters;

   /**
    * Reads fields strictly in stream order, so every read must keep its place even when its value
    * is dropped; the discarded ints are consumed only to stay aligned.
    */
   public ConfigDefinition(Reader buf) {
      this.checksum = 0;
      this.name = null;
      this.firstIndex = -1;
      this.maxIndex = -1;
      int version = buf.readUnsignedByte();
      // Only versions 1 to 6 are understood; any other leading byte aborts with an exception whose
      // message is built from the version.
      if(version < 1 || version > 6) {
         throw new RuntimeException(ViewUtils.concatInt("", version));
      }

      int flagsByte = buf.readUnsignedByte();
      if((flagsByte & 1) != 0) {
         this.hasLongKeys = true;
      }

      if((flagsByte & 2) != 0) {
         this.hasStringKeys = true;
      }

      if(!this.hasLongKeys) {
         this.longValues = null;
         this.extraLongs = null;
      }

      if(!this.hasStringKeys) {
         this.stringKeys = null;
         this.extraStrings = null;
      }

      this.checksum = buf.readInt();
      buf.readInt();
      this.size = buf.readUnsignedShort();
      this.extraCount = buf.readUnsignedByte();
      this.name = buf.readCString();
      // Version 4 and later add one more int that is likewise skipped.
      if(version >= 4) {
         buf.readInt();
      }

      this.flagged = buf.readUnsignedByte() == 1;
      this.dataType = buf.readByte();
      this.dataFlag = buf.readByte();
      this.dataMode = buf.readByte();
      this.dataExtra = buf.readByte();

      int i;
      // With size 0 no per-entry arrays are allocated and firstIndex and maxIndex stay -1.
      if(this.size > 0) {
         if(this.hasLongKeys && (this.longValues == null || this.longValues.length < this.size)) {
            this.longValues = new long[this.size];
         }

         if(this.hasStringKeys && (this.stringKeys == null || this.stringKeys.length < this.size)) {
            this.stringKeys = new String[this.size];
         }

         if(this.keyBytes == null || this.keyBytes.length < this.size) {
            this.keyBytes = new byte[this.size];
         }

         if(this.sortKeys == null || this.sortKeys.length < this.size) {
            this.sortKeys = new int[this.size];
         }

         if(this.levels == null || this.levels.length < this.size) {
            this.levels = new int[this.size];
         }

         if(this.flags == null || this.flags.length < this.size) {
            this.flags = new boolean[this.size];
         }

         for(i = 0; i < this.size; ++i) {
            if(this.hasLongKeys) {
               this.longValues[i] = buf.readLong();
            }

            if(this.hasStringKeys) {
               this.stringKeys[i] = buf.readNullableCString();
            }

            this.keyBytes[i] = buf.readByte();
            // Older versions store no sort key, so the slot keeps the 0 it was allocated with.
            if(version >= 2) {
               this.sortKeys[i] = buf.readInt();
            }

            if(version >= 5) {
               this.levels[i] = buf.readUnsignedShort();
            } else {
               this.levels[i] = 0;
            }

            if(version >= 6) {
               this.flags[i] = buf.readUnsignedByte() == 1;
            } else {
               this.flags[i] = false;
            }
         }

         // Runs after all key bytes are read so the highest one can be found and marked.
         this.findBestIndex();
      }

      if(this.extraCount > 0) {
         if(this.hasLongKeys && (this.extraLongs == null || this.extraLongs.length < this.extraCount)) {
            this.extraLongs = new long[this.extraCount];
         }

         if(this.hasStringKeys && (this.extraStrings == null || this.extraStrings.length < this.extraCount)) {
            this.extraStrings = new String[this.extraCount];
         }

         for(i = 0; i < this.extraCount; ++i) {
            if(this.hasLongKeys) {
               this.extraLongs[i] = buf.readLong();
            }

            if(this.hasStringKeys) {
               this.extraStrings[i] = buf.readNullableCString();
            }
         }
      }

      if(version >= 3) {
         int count = buf.readUnsignedShort();
         if(count > 0) {
            byte capacity = 16;
            // Counts below 16 use ArrayUtil.nextCapacity(count) as the starting capacity; larger
            // counts start at 16.
            this.parameters = new LongHashMap(count < capacity?ArrayUtil.nextCapacity(count):capacity);

            // Each entry packs a 2-bit value type above a 30-bit key
            while(count-- > 0) {
               // Example: packed 0x40000005 gives key 5 and value type 1, so an 8-byte long
               // follows.
               int packed = buf.readInt();
               int key = packed & 1073741823;
               int valueType = packed >>> 30;
               if(valueType == 0) {
                  int intValue = buf.readInt();
                  this.parameters.put(new IntNode(intValue), key);
               } else if(valueType == 1) {
                  long longValue = buf.readLong();
                  this.parameters.put(new TimestampValue(longValue), key);
               } else if(valueType == 2) {
                  String stringValue = buf.readCString();
                  this.parameters.put(new NamedValue(stringValue), key);
               }
            }

         }
      }
   }

   /**
    * Recomputes what the ground-item list on tile (x, y) of the current plane shows: an empty slot
    * clears the tile's target, otherwise a SceneNode holding up to three items with distinct ids
    * is attached, led by the most valuable.
    */
   public static final void rebuildTile(int x, int y) {
      NodeList2 list = GameState.groundItems[SceneNode.currentPlane][x][y];
      Tile existing;
      if(list == null) {
         existing = MapRenderer.mapSprite.tiles[SceneNode.currentPlane][x][y];
         if(existing != null) {
            existing.target = null;
         }
      } else {
         GroundItem groundItem = (GroundItem)list.popLast();
         // Any item whose value exceeds this starting value can be chosen.
         long topValue = -99999999L;
         Object node = null;
         GroundItem node0;

         // Find the most valuable item on the tile
         for(node0 = null; groundItem != null; groundItem = (GroundItem)list.nextNode()) {
            ItemType def = DefinitionLoader.decode(groundItem.id);
            long value = def.cost;
            // Stackable items are valued at cost times quantity plus one, with the quantity kept
            // as is at Integer.MAX_VALUE; e.g. cost 10 and quantity 4 give 50, beating a
            // non-stackable item costing 30.
            if(def.stackable == 1) {
               int quantity = groundItem.quantity;
               if(quantity < 2147483647) {
                  ++quantity;
               }

               value *= (long)quantity;
            }

            // Strict comparison keeps the earliest item when values are equal.
            if(value > topValue) {
               node0 = groundItem;
               topValue = value;
            }
         }

         if(node0 == null) {
            existing = MapRenderer.mapSprite.tiles[SceneNode.currentPlane][x][y];
            if(existing != null) {
               existing.target = null;
            }
         } else {
            // The chosen item is put at the front of the list before the second walk.
            list.addFirst(node0);
            GroundItem second = (GroundItem)list.popLast();
            Object groundItem1 = null;

            // Picks the first item whose id differs from the top item, then the first whose id
            // differs from both, so the shown ids are distinct; either pick may stay null.
            while(second != null) {
               if(second.id != node0.id) {
                  if(node == null) {
                     node = second;
                  }

                  if(second.id != ((GroundItem)node).id && groundItem1 == null) {
                     groundItem1 = second;
                  }
               }

               second = (GroundItem)list.nextNode();
            }

            int value2 = 0;
            long key = Player.packState(false, x, y, 3, 0);
            Region sprite2 = MapRenderer.mapSprite;
            int plane = SceneNode.currentPlane;
            // Tile coordinates are scaled by 128 and offset by 64 to the middle of the tile; tile
            // 3 gives 448.
            int drawX = (x << 7) + 64;
            int drawY = (y << 7) + 64;
            int drawZ = ViewUtils.interpolateHeight(drawX, drawY, plane);
            // The node's fields are filled as they stand: y gets drawX, plane gets drawY and x
            // gets the interpolated height, while prev, next and child hold the three items.
            SceneNode node1 = new SceneNode();
            node1.prev = node0;
            node1.y = drawX;
            node1.next = (GroundItem)node;
            node1.plane = drawY;
            node1.child = (GroundItem)groundItem1;
            node1.x = drawZ;
            node1.uid = key;
            Tile[][][] tiles = sprite2.tiles;
            Tile tile = tiles[plane][x][y];
            if(tile != null) {
               int maxGroup = 0;

               // Takes the largest priority among animated models on objects with flag bit 256,
               // computing each model's bounds before its priority is read; with no such object
               // the value stays 0.
               for(int i = 0; i < tile.objectCount; ++i) {
                  GameObject2 obj = tile.objects[i];
                  if((obj.flags & 256) == 256) {
                     TransformNode renderable2 = obj.renderable;
                     if(renderable2 instanceof AnimatedModel) {
                        AnimatedModel model = (AnimatedModel)renderable2;
                        model.calculateBounds();
                        int priority = model.priority;
                        if(priority > maxGroup) {
                           maxGroup = priority;
                        }
                     }
                  }
               }

               value2 = maxGroup;
            }

            node1.flags = value2;
            // A missing Tile is created so the node is always attached.
            if(tiles[plane][x][y] == null) {
               tiles[plane][x][y] = new Tile(plane, x, y);
            }

            tiles[plane][x][y].target = node1;
         }
      }
   }

   /**
    * Returns the integer parameter for key, or null when there are no parameters, the key is
    * absent, or the stored value is a long or string node.
    */
   public final Integer getParamInt(int key) {
      if(this.parameters == null) {
         return null;
      } else {
         LinkedNode node = this.parameters.get(key);
         return node != null && node instanceof IntNode?new Integer(((IntNode)node).value):null;
      }
   }

   /**
    * Linear search over the first size string keys returning the first match, or -1 for a null or
    * empty value or when entries carry no strings.
    */
   public final int findIndex(String value) {
      if(value != null && value.length() != 0 && this.stringKeys != null) {
         for(int i = 0; i < this.size; ++i) {
            if(value.equals(this.stringKeys[i])) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * Appends one entry after checking it matches the key kinds: an empty string counts as none, a
    * positive long must be given exactly when hasLongKeys is set and a string exactly when
    * hasStringKeys is set, otherwise a RuntimeException is thrown.
    */
   public final void addEntry(int column, long longValue, String stringValue) {
      if(stringValue != null && stringValue.length() == 0) {
         stringValue = null;
      }

      if(longValue > 0L != this.hasLongKeys) {
         throw new RuntimeException("");
      } else if((stringValue != null) != this.hasStringKeys) {
         throw new RuntimeException("");
      } else {
         // When any array in use is full, every per-entry array grows to size + 5 with existing
         // entries copied; e.g. size 5 with length-5 arrays gives length 10.
         if(this.keyBytes == null || this.size >= this.keyBytes.length || longValue > 0L && (this.longValues == null || this.size >= this.longValues.length) || stringValue != null && (this.stringKeys == null || this.size >= this.stringKeys.length)) {
            int newCapacity = this.size + 5;
            long[] newLongValues;
            if(this.hasLongKeys) {
               newLongValues = this.longValues;
               if(newLongValues != null) {
                  newLongValues = new long[newCapacity];
                  System.arraycopy(this.longValues, 0, newLongValues, 0, this.size);
                  this.longValues = newLongValues;
               } else {
                  this.longValues = new long[newCapacity];
               }
            }

            String[] newStringKeys;
            if(this.hasStringKeys) {
               newStringKeys = this.stringKeys;
               if(newStringKeys != null) {
                  newStringKeys = new String[newCapacity];
                  System.arraycopy(this.stringKeys, 0, newStringKeys, 0, this.size);
                  this.stringKeys = newStringKeys;
               } else {
                  this.stringKeys = new String[newCapacity];
               }
            }

            byte[] newKeyBytes;
            if(this.keyBytes != null) {
               newKeyBytes = new byte[newCapacity];
               System.arraycopy(this.keyBytes, 0, newKeyBytes, 0, this.size);
               this.keyBytes = newKeyBytes;
            } else {
               this.keyBytes = new byte[newCapacity];
            }

            int[] newSortKeys;
            if(this.sortKeys != null) {
               newSortKeys = new int[newCapacity];
               System.arraycopy(this.sortKeys, 0, newSortKeys, 0, this.size);
               this.sortKeys = newSortKeys;
            } else {
               this.sortKeys = new int[newCapacity];
            }

            int[] newLevels;
            if(this.levels != null) {
               newLevels = new int[newCapacity];
               System.arraycopy(this.levels, 0, newLevels, 0, this.size);
               this.levels = newLevels;
            } else {
               this.levels = new int[newCapacity];
            }

            boolean[] newFlags;
            if(this.flags != null) {
               newFlags = new boolean[newCapacity];
               System.arraycopy(this.flags, 0, newFlags, 0, this.size);
               this.flags = newFlags;
            } else {
               this.flags = new boolean[newCapacity];
            }
         }

         if(this.longValues != null) {
            this.longValues[this.size] = longValue;
         }

         if(this.stringKeys != null) {
            this.stringKeys[this.size] = stringValue;
         }

         // The first entry added while nothing is marked becomes firstIndex and gets key byte 126;
         // later entries get 0, and maxIndex is not touched.
         if(this.firstIndex == -1) {
            this.firstIndex = this.size;
            this.keyBytes[this.firstIndex] = 126;
         } else {
            this.keyBytes[this.size] = 0;
         }

         this.sortKeys[this.size] = 0;
         this.levels[this.size] = column;
         this.flags[this.size] = false;
         ++this.size;
         // intValues is dropped whenever an entry is added.
         this.intValues = null;
      }
   }

   /**
    * Marks the entry with the largest key byte, compared signed and earliest on ties, as
    * firstIndex and rewrites its byte to 126. maxIndex takes a 125 entry: the running maximum if
    * it held 125 when overtaken, else the first later 125 seen. Examples: [125, 126] gives
    * firstIndex 1 and maxIndex 0; [126, 125] gives 0 and 1; [0, 125] gives 1 and -1.
    */
   public final void findBestIndex() {
      if(this.size == 0) {
         this.firstIndex = -1;
         this.maxIndex = -1;
      } else {
         this.firstIndex = -1;
         this.maxIndex = -1;
         byte maxValue = this.keyBytes[0];
         int maxIndex = 0;

         for(int i = 1; i < this.size; ++i) {
            byte value = this.keyBytes[i];
            if(value > maxValue) {
               if(maxValue == 125) {
                  this.maxIndex = maxIndex;
               }

               maxIndex = i;
               maxValue = value;
            } else if(this.maxIndex == -1 && value == 125) {
               this.maxIndex = i;
            }
         }

         this.firstIndex = maxIndex;
         if(this.firstIndex != -1) {
            this.keyBytes[this.firstIndex] = 126;
         }

      }
   }
}
