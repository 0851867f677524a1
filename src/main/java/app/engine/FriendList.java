/*
 * Keeps a cache of up to 400 PriorityNode entries keyed by DisplayName and applies update records
 * read from a Reader to it. A record is either a message, whose name must normalize before it is
 * handed to the client state, or a name entry that rekeys an existing node or inserts a new one.
 * The owner kind given at construction sets the name length cap for every normalization here. A
 * separate static helper decodes one image from a file into a Pixmap through shared decode tables.
 */
package app.engine;

public final class FriendList extends EntryCache {
   public static int size2;
   public final ActionKind owner;

   public FriendList(ActionKind var1) {
      super(400);
      this.owner = var1;
   }

   /**
    * A missing file gives null. Otherwise TileDecoder.loadTiles fills the static tables, and only
    * their first image is copied. Each pixel byte is read unsigned, so byte -1 picks palette entry
    * 255. The tables are then nulled, so this must follow loadTiles directly, and any later reader
    * sees null until the next decode.
    */
   public static Pixmap loadTable(int var0, FileLoader var1) {
      byte[] var2 = var1.loadFile(var0, 0, null);
      Pixmap var4;
      if(var2 != null) {
         TileDecoder.loadTiles(var2);
         Pixmap var3 = new Pixmap();
         var3.maxWidth = DecodeTables.originWidth;
         var3.maxHeight = TileSettings.baseSize;
         var3.offsetX = DecodeTables.offsetsX[0];
         var3.offsetY = DecodeTables.offsetsY[0];
         var3.width = DecodeTables.widths[0];
         var3.height = Tables.heights[0];
         byte[] var5 = CharsetTable.pixelData[0];
         var3.pixels = new int[var3.width * var3.height];
         var4 = var3;

         for(int var6 = 0; var6 < var4.pixels.length; ++var6) {
            var4.pixels[var6] = DecodeTables.palette[var5[var6] & 255];
         }

         DecodeTables.offsetsX = null;
         DecodeTables.offsetsY = null;
         DecodeTables.widths = null;
         Tables.heights = null;
         DecodeTables.palette = null;
         CharsetTable.pixelData = null;
      } else {
         var4 = null;
      }

      return var4;
   }

   @Override
   public final CacheEntry2 createEntry() {
      return new PriorityNode();
   }

   @Override
   public final CacheEntry2[] createArray(int var1) {
      return new PriorityNode[var1];
   }

   /**
    * Reads records until the reader's position reaches var1, an absolute offset in the same
    * buffer. A name that fails to normalize throws IllegalStateException, and records read before
    * it stay applied.
    */
   public final void readFriendUpdates(int var1, Reader var2) {
      while(var2.position < var1) {
         int var3 = var2.readUnsignedByte();
         String var4 = null;
         boolean var5 = true;
         ActionKind var6 = this.owner;
         PriorityNode var15;
         // Type byte 4 is a message record. Any other value is a name record, whose bit 0 enables
         // a lookup by the second name.
         if(var3 == 4) {
            // the name must still normalize to something valid before it is passed on
            String var9 = var2.readCString();
            int var14 = var9.length();

            int var13;
            for(var13 = 0; var13 < var14 && CharUtil.isSpace(var9.charAt(var13)); ++var13) {
               ;
            }

            while(var14 > var13 && CharUtil.isSpace(var9.charAt(var14 - 1))) {
               --var14;
            }

            int var7 = var14 - var13;
            if(var7 >= 1) {
               boolean var8 = true;
               if(var6 != null && var6.value == 1) {
                  var8 = false;
               }

               if(var7 <= (var8?12:20)) {
                  StringBuilder var10 = new StringBuilder(var7);

                  label65:
                  for(int var11 = var13; var11 < var14; ++var11) {
                     char var12 = var9.charAt(var11);
                     if(!Character.isISOControl(var12)) {
                        if(!LetterUtil.isAllowed(var12)) {
                           char[] var16 = CharsetTable.allowedSymbols;
                           int var17 = 0;

                           label57:
                           while(true) {
                              if(var17 < 53) {
                                 if(var16[var17] != var12) {
                                    ++var17;
                                    continue;
                                 }
                                 break;
                              } else {
                                 char[] var18 = CharsetTable.allowedExtras;

                                 for(int var19 = 0; var19 < 3; ++var19) {
                                    if(var18[var19] == var12) {
                                       break label57;
                                    }
                                 }
                                 continue label65;
                              }
                           }
                        }

                        char var20 = CharMapper.toCanonical(var12);
                        if(var20 != 0) {
                           var10.append(var20);
                        }
                     }
                  }

                  if(var10.length() != 0) {
                     var4 = var10.toString();
                  }
               }
            }

            if(var4 == null) {
               throw new IllegalStateException();
            }

            // Only the validity of the normalized form is checked; the raw text is what gets
            // passed on.
            TlsSocket.clientState.addMessage(var9, false);
         } else {
            if((var3 & 1) == 0) {
               var5 = false;
            }

            DisplayName var11 = new DisplayName(var2.readCString(), var6);
            DisplayName var7 = new DisplayName(var2.readCString(), var6);
            // The third string is read only to keep the reader aligned with the next record.
            var2.readCString();
            if(!var11.isValid()) {
               throw new IllegalStateException();
            }

            PriorityNode var8 = (PriorityNode)this.find(var11);
            if(var5) {
               PriorityNode var9 = (PriorityNode)this.find(var7);
               // If both names resolve to different nodes, the node found by the second name is
               // removed. If only the second name resolves, that node is reused and rekeyed below.
               if(var9 != null && var8 != var9) {
                  if(var8 != null) {
                     this.remove(var9);
                  } else {
                     var8 = var9;
                  }
               }
            }

            if(var8 != null) {
               // The old primary key must be present in the key map, or this throws.
               if(keyIndex.remove(var8.primaryKey) == null) {
                  throw new IllegalStateException();
               }

               if(var8.secondaryKey != null) {
                  secondaryIndex.remove(var8.secondaryKey);
               }

               var8.primaryKey = var11;
               var8.secondaryKey = var7;
               keyIndex.put(var11, var8);
               if(var8.secondaryKey != null) {
                  CacheEntry2 var16 = (CacheEntry2)secondaryIndex.put(var8.secondaryKey, var8);
                  // Each secondary key maps to one node, so a different node that held this key
                  // loses it.
                  if(var16 != null && var16 != var8) {
                     var16.secondaryKey = null;
                  }
               }
            } else {
               // Inserts only while fewer than 400 entries exist, and skips the record otherwise.
               // The priority is the size before insertion, so the first entry gets 0, the next 1,
               // and so on.
               int var14 = size;
               if(var14 < 400) {
                  var15 = (PriorityNode)this.insert(var11, var7);
                  var15.priority = var14;
               }
            }
         }
      }

   }
}
