/*
 * Couples area-sound nodes with several static engine routines. Each instance sits in the shared
 * lock list and may own two SampleVoice objects in the mixer; stopAll drains that list, and
 * refreshCurrentWidget reloads one node's settings from its override definition. executeOpcode
 * runs item script operations against the shared int and string stacks. bandIndexAt maps a
 * coordinate to one of eight bands, and resetCaches empties the engine's caches and archives.
 */
package app.engine;

import app.view.ViewUtils;
import java.math.BigInteger;

public final class ScriptOpcodes extends LinkedNode {
   /**
    * List of live instances, from which stopAll pops every node.
    */
   public static final NodeList2 lock;
   public int width;
   public int height;
   public int x;
   public int y;
   public int scrollPosition;
   public int zoomScale;
   public int widgetIndex;
   /**
    * Voice in NodeQueue.mixer. refreshCurrentWidget drops it when the widget index changes, and
    * stopAll removes it.
    */
   public SampleVoice currentWidget;
   public int clipLeft;
   public int clipTop;
   public int[] clipBounds;
   public int flags;
   public SampleVoice parentWidget;
   public ObjectDefinition widgetStream;

   static {
      lock = new NodeList2();
   }

   /**
    * Stops every area sound (their voices leave the mixer root) and empties the list: the scene
    * they were placed with is gone (RegionType.loadScene builds a new one, the logout reset drops
    * it).
    */
   public static void stopAll() {
      for(ScriptOpcodes sound = (ScriptOpcodes)lock.popFirst(); sound != null; sound = (ScriptOpcodes)lock.popFirst()) {
         if(sound.currentWidget != null) {
            NodeQueue.mixer.remove(sound.currentWidget);
         }

         if(sound.parentWidget != null) {
            NodeQueue.mixer.remove(sound.parentWidget);
         }
      }
   }

   /**
    * Runs one item opcode from 4200 to 4217. Arguments are popped from RegionLoader.idBuffer via
    * ScriptCounters.intStackPointer or from RegionLoader.nameBuffer via StringCounters.stackSp,
    * the item is decoded by id, and one result is pushed. Returns 1 when handled and 2 for any
    * other opcode.
    */
   public static int executeOpcode(int var0) {
      int var1;
      if(var0 == 4200) {
         var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
         ItemType var17 = DefinitionLoader.decode(var1);
         RegionLoader.nameBuffer[StringCounters.stackSp++] = var17.name;
         return 1;
      } else {
         ItemType var14;
         String var16;
         if(var0 == 4201) {
            // Pops two ints at once, with the item id below the 1-based option slot (1 to 5). A
            // slot outside that range, or a null option there, pushes an empty string.
            ScriptCounters.intStackPointer -= 2;
            var1 = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int var13 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            var14 = DefinitionLoader.decode(var1);
            if(var13 >= 1 && var13 <= 5 && var14.groundOptions[var13 - 1] != null) {
               var16 = var14.groundOptions[var13 - 1];
            } else {
               var16 = "";
            }

            RegionLoader.nameBuffer[StringCounters.stackSp++] = var16;
            return 1;
         } else if(var0 == 4202) {
            ScriptCounters.intStackPointer -= 2;
            var1 = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            int var13 = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            var14 = DefinitionLoader.decode(var1);
            if(var13 >= 1 && var13 <= 5 && var14.options[var13 - 1] != null) {
               var16 = var14.options[var13 - 1];
            } else {
               var16 = "";
            }

            RegionLoader.nameBuffer[StringCounters.stackSp++] = var16;
            return 1;
         } else if(var0 == 4203) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.cost;
            return 1;
         } else if(var0 == 4204) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            // Booleans go on the int stack as 1 or 0, and stackable counts only when it equals 1.
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.stackable == 1?1:0;
            return 1;
         } else if(var0 == 4205) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            // Pushes the linked id only when the template field is -1 and the linked id is set;
            // otherwise the input id is pushed back. 4206 uses the opposite template test, and
            // 4208 and 4209 follow the same pattern with ambientAlt2 and ambientAlt.
            if(var14.notedTemplate == -1 && var14.notedId >= 0) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.notedId;
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var1;
            }

            return 1;
         } else if(var0 == 4206) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            if(var14.notedTemplate >= 0 && var14.notedId >= 0) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.notedId;
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var1;
            }

            return 1;
         } else if(var0 == 4207) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.members?1:0;
            return 1;
         } else if(var0 == 4208) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            if(var14.ambientAlt2 == -1 && var14.ambientAlt >= 0) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.ambientAlt;
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var1;
            }

            return 1;
         } else if(var0 == 4209) {
            var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            var14 = DefinitionLoader.decode(var1);
            if(var14.ambientAlt2 >= 0 && var14.ambientAlt >= 0) {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.ambientAlt;
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var1;
            }

            return 1;
         } else if(var0 == 4210) {
            // The query string is popped before the int flag, and a flag of 1 keeps only noteable
            // items. Every id below ItemType.count is scanned. A match needs the lowercased query
            // as a substring of the lowercased name, and items whose notedTemplate is not -1 are
            // skipped.
            var16 = RegionLoader.nameBuffer[--StringCounters.stackSp];
            boolean var18 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1;
            String var15 = var16.toLowerCase();
            short[] var2 = new short[16];
            int var3 = 0;
            int var4 = 0;

            while(true) {
               if(var3 >= ItemType.count) {
                  // Results replace the shared list and the read cursor restarts at 0. Names are
                  // sorted together with their ids over indices 0 to count-1.
                  Voice.sortedIds = var2;
                  Rect2.scriptCounter = 0;
                  ItemComparator.selectedCount = var4;
                  String[] var20 = new String[var4];

                  for(int var9 = 0; var9 < ItemComparator.selectedCount; ++var9) {
                     var20[var9] = DefinitionLoader.decode(var2[var9]).name;
                  }

                  Category.sortByName(var20, Voice.sortedIds, 0, var4 - 1);
                  break;
               }

               ItemType var19 = DefinitionLoader.decode(var3);
               if((!var18 || var19.noteable) && var19.notedTemplate == -1 && var19.name.toLowerCase().indexOf(var15) != -1) {
                  // A 251st match aborts the search: the count becomes -1 and the list null, so -1
                  // is pushed and 4211 then yields -1. Up to that point the id array doubles from
                  // 16 as needed: 16, 32, 64, 128, 256.
                  if(var4 >= 250) {
                     ItemComparator.selectedCount = -1;
                     Voice.sortedIds = null;
                     break;
                  }

                  if(var4 >= var2.length) {
                     short[] var21 = new short[var2.length * 2];

                     for(int var7 = 0; var7 < var4; ++var7) {
                        var21[var7] = var2[var7];
                     }

                     var2 = var21;
                  }

                  var2[var4++] = (short)var3;
               }

               ++var3;
            }

            RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = ItemComparator.selectedCount;
            return 1;
         } else if(var0 == 4211) {
            if(Voice.sortedIds != null && Rect2.scriptCounter < ItemComparator.selectedCount) {
               // Ids are stored as shorts, so masking with 0xffff restores ids from 32768 to
               // 65535. An exhausted cursor or a missing list pushes -1.
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = Voice.sortedIds[Rect2.scriptCounter++] & '\uffff';
            } else {
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = -1;
            }

            return 1;
         } else if(var0 == 4212) {
            Rect2.scriptCounter = 0;
            return 1;
         } else {
            int var12;
            if(var0 == 4213) {
               var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               var14 = DefinitionLoader.decode(var1);
               // A non-negative ambient names the option directly if that option exists. Any other
               // negative value except -1 falls back to slot 4 when that option reads "Drop" in
               // any case. The pushed index is 1-based: ambient 2 with options[2] set pushes 3,
               // and no choice pushes -1.
               if(var14.ambient != -1 && var14.options != null) {
                  if(var14.ambient >= 0) {
                     if(var14.options[var14.ambient] != null) {
                        var12 = var14.ambient;
                     } else {
                        var12 = -1;
                     }
                  } else if("Drop".equalsIgnoreCase(var14.options[4])) {
                     var12 = 4;
                  } else {
                     var12 = -1;
                  }
               } else {
                  var12 = -1;
               }

               if(var12 == -1) {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var12;
               } else {
                  RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var12 + 1;
               }

               return 1;
            } else if(var0 == 4214) {
               var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               var14 = DefinitionLoader.decode(var1);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.shadeLight;
               return 1;
            } else if(var0 == 4215) {
               var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               var14 = DefinitionLoader.decode(var1);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.shadeMedium;
               return 1;
            } else if(var0 == 4216) {
               var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               var14 = DefinitionLoader.decode(var1);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.shadeDark;
               return 1;
            } else if(var0 == 4217) {
               var1 = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
               var14 = DefinitionLoader.decode(var1);
               RegionLoader.idBuffer[ScriptCounters.intStackPointer++] = var14.maleModel;
               return 1;
            } else {
               return 2;
            }
         }
      }
   }

   /**
    * Returns which of eight 30-unit bands laid out from var0 first ends at or above var1. The gaps
    * between bands are 5 units, except 20 after bands 1 and 3. Example: var0 0 and var1 40: band 0
    * ends at 30, the gap moves var0 to 35, and band 1 ends at 65, so 1 is returned. A value in a
    * gap maps to the next band, and one beyond every band returns 0.
    */
   public static int bandIndexAt(int var0, int var1) {
      for(int var2 = 0; var2 < 8; ++var2) {
         var0 += 30;
         if(var1 <= var0) {
            return var2;
         }

         // bands 1 and 3 are followed by a wider gap
         var0 += var2 != 1 && var2 != 3?5:20;
      }

      return 0;
   }

   /**
    * Empties the engine's caches, pools and archives in one pass, including the appearance key
    * cache together with its counter.
    */
   public static final void resetCaches() {
      BigInteger var0 = ClientScriptOps.rsaModulus;
      ModelCacheBase.MODEL_CACHE.clear();
      SmallCacheBase.cache.clear();
      FileLoader var2 = ModelData.defaultLoader;
      ImageCache.pool.clear();
      ScriptCounters.counters.clear();
      ElementState.cache.clear();
      HslColor.lruCache.clear();
      Cache.LruCache var3 = LargeCacheBase.cache;
      PolynomialRoots.lruCache.clear();
      SoundSystem.smallCache.clear();
      SoundSystem.largeCache.clear();
      int var4 = GameState.state;
      Base37.largeModelCache.clear();
      Base37.modelCache.clear();
      Base37.spriteCache.clear();
      LargeCacheBase.cache.clear();
      ModelData.cache.clear();
      ObjectDefinition.modelCache.clear();
      ObjectDefinition.modelPartCache.clear();
      ObjectDefinition.renderableCache.clear();
      ObjectDefinition.heightmapCache.clear();
      GameObject.objectCache.clear();
      SpriteCache.cache.clear();
      ModelDefinition.cache.clear();
      ModelDefinition.renderCache.clear();
      ItemType.itemModelCache.clear();
      ItemType.spriteCache.clear();
      ItemType.cache.clear();
      String var5 = RegionType.sceneName;
      WorldSelectScreen.cachePool.clear();
      PathState.cache64.clear();
      PathState.cache100a.clear();
      PathState.cache100b.clear();
      GraphicDefinition.cache.clear();
      GraphicDefinition.modelCache.clear();
      StyledElement.sizeCache.clear();
      BitMaskTable.FIXED_TABLE.clear();
      VarTypeCache var6 = DecodeTables.varTypes;
      // Runs while holding the cache's lock, so code synchronizing on the same object sees either
      // the full cache or the emptied one. Afterwards freeSpace is set back to the full capacity.
      synchronized(var6.cache) {
         BlockCache var10 = var6.cache;
         NodeList var11 = (NodeList)var10.index;

         // unlink queued nodes until only the sentinel is left
         while(true) {
            BaseWidget var12 = (BaseWidget)var11.head;
            BaseWidget var13 = var12.next;
            if(var13 == var12) {
               break;
            }

            var13.unlinkQueue();
         }

         ((LongHashMap)var10.data).clear();
         var10.freeSpace = var10.capacity;
      }

      VarTypeCache var7 = RegionData.typeCache;
      synchronized(var7.cache) {
         BlockCache var10 = var7.cache;
         NodeList var11 = (NodeList)var10.index;

         while(true) {
            BaseWidget var12 = (BaseWidget)var11.head;
            BaseWidget var13 = var12.next;
            if(var13 == var12) {
               break;
            }

            var13.unlinkQueue();
         }

         ((LongHashMap)var10.data).clear();
         var10.freeSpace = var10.capacity;
      }

      TileSizeBase.tileSize.clear();
      SongSwap.taskLimit.clear();
      WorldSync.LOOKUP.clear();
      OverlayDefinition.cache.clear();
      SceneRenderer.cache.clear();
      ChecksumBase.cache.clear();
      CacheBase.cache.clear();
      ResourceType[] var8 = ResourceType.byId;
      MinimapRegion.CACHE.clear();
      TileConstants.defaultSize.clear();
      GameState.spriteCache.clear();
      GameState.textCache.clear();
      PlayerAppearance.modelCache.clear();
      PlayerAppearance.keyCache.clear();
      PlayerAppearance.keyCounter = 0;
      LevelLoader var9 = SoundSystem.sceneManager;
      var9.bigCache.clear();
      var9.mediumCache.clear();
      var9.smallCache.clear();
      var9.tinyCache.clear();
      RenderUtil.state.textures.reset();
      PlaylistEntry.sizeLimit.clear();
      Timing.timer.reset();
      ItemComparator.cachedMenu.clearAll();
      ToggleVarSetter.target.clearAll();
      ViewUtils.screenState.clearAll();
      CompressionUtil.bufferCache.clearAll();
      BuildType.activeFile.clearAll();
      BitMaskTable.cacheB.clearAll();
      LocPlacer.sharedCache.clearAll();
      Language.defaultLocale.clearAll();
      TimedBuffer.cacheStore.clearAll();
      MapRegion3.planeLink.clearAll();
      ValueType.pendingFile.clearAll();
      RequestTask.sharedState.clearAll();
      SortComparator2.cache.clearAll();
      StyledElement.boldFont.clearAll();
      TerrainRegion.sharedReader.clearAll();
      ItemComparator.cachedObject.clearAll();
      // Every archive of the cache, also those the names above do not reach yet.
      for(FileLoader archive : RegionData2.archives) {
         archive.clearAll();
      }
   }

   /**
    * Reloads this node's settings from the override definition, or resets them to -1, 0 and null
    * when there is none. zoomScale is transformDefault times 128, so 3 gives 384.
    */
   public final void refreshCurrentWidget() {
      int var1 = this.widgetIndex;
      ObjectDefinition var2 = this.widgetStream.getOverrideDefinition();
      if(var2 != null) {
         this.widgetIndex = var2.transformVarbitId;
         this.zoomScale = var2.transformDefault * 128;
         this.clipLeft = var2.renderPriority;
         this.clipTop = var2.shadowLevel;
         this.clipBounds = var2.transformIds;
      } else {
         this.widgetIndex = -1;
         this.zoomScale = 0;
         this.clipLeft = 0;
         this.clipTop = 0;
         this.clipBounds = null;
      }

      // Only a changed widget index removes the existing voice from the mixer and clears the
      // field. An unchanged index keeps the voice.
      if(var1 != this.widgetIndex && this.currentWidget != null) {
         NodeQueue.mixer.remove(this.currentWidget);
         this.currentWidget = null;
      }

   }
}
