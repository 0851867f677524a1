package app.engine;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;

/**
 * Static state read by many parts of the client: the charset table of the string codec, the world
 * list's loader and sort, the cache's files, the scene's base coordinates and tile tables, and
 * assorted values of the client cycle.
 */
public final class CharsetTable {

   /**
    * Windows-1252 for the bytes 128..159: the char each byte stands for, 0 where the byte has none.
    */
   public static final char[] charTable = new char[]{'\u20ac', '\u0000', '\u201a', '\u0192', '\u201e', '\u2026', '\u2020', '\u2021', '\u02c6', '\u2030', '\u0160', '\u2039', '\u0152', '\u0000', '\u017d', '\u0000', '\u0000', '\u2018', '\u2019', '\u201c', '\u201d', '\u2022', '\u2013', '\u2014', '\u02dc', '\u2122', '\u0161', '\u203a', '\u0153', '\u0000', '\u017e', '\u0178'};

   /**
    * The 53 accented Latin-1 letters a name may hold besides LetterUtil's (DisplayName), and the
    * plain lower-case letter CharMapper maps each to, index for index.
    */
   public static final char[] allowedSymbols = new char[]{'\u00c0', '\u00c1', '\u00c2', '\u00c3', '\u00c4', '\u00c5', '\u00c7', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d5', '\u00d6', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00dd', '\u00e0', '\u00e1', '\u00e2', '\u00e3', '\u00e4', '\u00e5', '\u00e7', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f5', '\u00f6', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '\u00fd', '\u00ff'};
   public static final String symbolLetters = "aaaaaaceeeeiiiinooooouuuuyaaaaaaceeeeiiiinooooouuuuyy";

   /** The three separators a name may hold inside it; CharMapper makes each '_'. */
   public static final char[] allowedExtras = new char[]{' ', '_', '-'};

   /** The block sizes of the shared buffer pool's levels, smallest first. */
   public static int[] sizes;

   /** The tags of the entities under the cursor this frame, count of them. */
   public static long[] entries;
   public static int count;

   /** The worker threads of the cache, shut down on exit. */
   public static ExecutorService executor;

   /**
    * The loaded scene (VarTypeCache.shiftRegion): baseX is the x of the 8-tile chunk it is
    * centred on (the y is KeyboardBuffer.regionZ), baseY its base tile y (the x is
    * PersistentStore.count).
    */
   public static int baseX;
   public static int baseY;
   public static int position;
   public static byte[][][] overlayTypes;
   public static int[] heightColumns;

   /** Raw data of the map and sprite groups being decoded. */
   public static byte[][] bytes;
   public static byte[][] indices;
   public static byte[][] spritePixels;
   public static byte[][] pixelData;

   public static Pixmap titleImage;
   /**
    * The scroll bar's up and down arrow sprites, drawn by UiController at a bar's two ends; loaded
    * with the game's sprites (GameState.loadSprites), let go by the full client reset.
    */
   public static Pixmap[] scrollbarArrows;
   /** The title screen's options radio buttons (options_radio_buttons,0); its height is the box size. */
   public static SpriteRasteriser radioButtons;

   public static int pendingCharset;

   /** The monotonic clock: the last reading and how far the wall clock has gone back in all. */
   public static long lastMillis;
   public static long clockOffset;

   /**
    * The colour tag a menu entry shows before "(level-n)": yellow when the target's level equals
    * the player's, shading to red as the target is up to 10 levels higher and to green as it is up
    * to 10 levels lower.
    */
   public static String describeLevel(int targetLevel, int playerLevel) {
      int difference = Math.max(-10, Math.min(10, playerLevel - targetLevel));
      int red = difference <= 0 ? 255 : 255 * (10 - difference) / 10;
      int green = difference >= 0 ? 255 : 255 * (10 + difference) / 10;
      return ColourUtil.colourTag(red << 16 | green << 8);
   }

   /** The id a scene entity tag carries from bit 17 on (Player.packState's last value). */
   public static int decodeIndex(long tag) {
      return (int) (tag >>> 17 & 0xffffffffL);
   }

   /**
    * The byte a char is written as in Windows-1252, as PersistentStore.writeCp1252 writes it; a
    * char with no byte gives '?'.
    */
   public static byte charIndex(char c) {
      if(c > 0 && c < 128 || c >= 160 && c <= 255) {
         return (byte)c;
      }

      for(int i = 0; i < charTable.length; ++i) {
         if(charTable[i] != 0 && charTable[i] == c) {
            return (byte)(i + 128);
         }
      }

      return 63;
   }

   /**
    * Loads the palette sprite stored as the group named name (file "") of archive, as
    * Animation decodes one. Null while the file is not there.
    */
   public static SpriteRasteriser loadSprite(ArchiveStore archive, String name) {
      byte[] data = archive.getFileByName(name, "");
      if(data == null) {
         return null;
      }

      TileDecoder.loadTiles(data);
      SpriteRasteriser sprite = new SpriteRasteriser();
      sprite.sourceWidth = DecodeTables.originWidth;
      sprite.sourceHeight = TileSettings.baseSize;
      sprite.offsetX = DecodeTables.offsetsX[0];
      sprite.offsetY = DecodeTables.offsetsY[0];
      sprite.width = DecodeTables.widths[0];
      sprite.height = Tables.heights[0];
      sprite.palette = DecodeTables.palette;
      sprite.pixels = pixelData[0];
      // The sprite keeps the decoder's arrays, so its statics are let go.
      DecodeTables.offsetsX = null;
      DecodeTables.offsetsY = null;
      DecodeTables.widths = null;
      Tables.heights = null;
      DecodeTables.palette = null;
      pixelData = null;
      return sprite;
   }

   /**
    * The web address the account pages hang off: the codebase the client was started with, with
    * a trailing slash.
    */
   public static String baseUrl() {
      String base = PriorityEntry.codeBase;
      if(base == null) {
         return "";
      }

      return base.endsWith("/") ? base : base + "/";
   }

   /**
    * Loads the world list when it is not loaded yet. The first call asks for it (the jav_config
    * address, param 17) and answers false; while the download runs the answer stays false, and
    * when it ends the list is parsed into ItemTable.commands and the answer is true. A failed
    * download shows "Error connecting to server." and can be asked for again.
    */
   public static boolean canSubmit() {
      DownloadResult request = DecodeTables.pendingLogin;
      if(request == null) {
         try {
            DecodeTables.pendingLogin = Widgets.Layout.requestQueue.submit(new URL(Gait.encodedTypes));
         } catch(MalformedURLException e) {
            SceneLoader.setConfig("", "Error connecting to server.", "");
         }

         return false;
      }

      if(request.status == -1) {
         return false;
      }

      DecodeTables.pendingLogin = null;
      byte[] data = request.data;
      if(data == null || request.status != 200) {
         SceneLoader.setConfig("", "Error connecting to server.", "");
         return false;
      }

      readWorlds(new Reader(data));
      return true;
   }

   /**
    * The world list: a short count, then per world its id (short), flags (int), host (string),
    * activity (string), location (byte) and population (signed short, -1 when offline). It is
    * sorted by the current keys once read.
    */
   public static void readWorlds(Reader buffer) {
      int total = buffer.readUnsignedShort();
      CommandHandler[] worlds = new CommandHandler[total];

      for(int i = 0; i < total; ++i) {
         CommandHandler world = new CommandHandler();
         world.id = buffer.readUnsignedShort();
         world.flags = buffer.readInt();
         world.name = buffer.readCString();
         world.description = buffer.readCString();
         world.location = buffer.readUnsignedByte();
         world.count = buffer.readSignedShort();
         worlds[i] = world;
      }

      ItemTable.commands = worlds;
      CommandHandler.pendingCount = total;
      sort(worlds, 0, total - 1, CommandHandler.stackIndex, CommandHandler.stackOne);
   }

   /**
    * Makes world the one the login connects to: its host, id and flags.
    */
   public static void selectNode(CommandHandler world) {
      GameState.worldId = world.id;
      GameState.worldFlags = world.flags;
      GameState.worldHost = world.name;
   }

   /**
    * Sorts worlds[from..to] by keys in turn, each later key breaking ties of the ones before. A
    * key is 0 world id, 1 population, 2 location, 3 activity (the columns World, Players,
    * Location and Type); its order is 1 for ascending and 0 for descending.
    */
   public static void sort(CommandHandler[] worlds, int from, int to, int[] keys, int[] orders) {
      if(from < to) {
         int middle = (from + to) / 2;
         int store = from;
         CommandHandler pivot = worlds[middle];
         worlds[middle] = worlds[to];
         worlds[to] = pivot;

         for(int i = from; i < to; ++i) {
            if(compareWorlds(worlds[i], pivot, keys, orders) <= 0) {
               CommandHandler swap = worlds[i];
               worlds[i] = worlds[store];
               worlds[store++] = swap;
            }
         }

         worlds[to] = worlds[store];
         worlds[store] = pivot;
         sort(worlds, from, store - 1, keys, orders);
         sort(worlds, store + 1, to, keys, orders);
      }
   }

   /**
    * Compares two worlds by keys in turn with Tier.compareEntries. An offline world and one with
    * no activity ("-") sort last in either order.
    */
   static int compareWorlds(CommandHandler a, CommandHandler b, int[] keys, int[] orders) {
      for(int i = 0; i < keys.length; ++i) {
         boolean descending = orders[i] != 1;
         int result = Tier.compareEntries(a, b, keys[i], descending);
         if(result != 0) {
            return descending ? -result : result;
         }
      }

      return 0;
   }

   /**
    * Draws the interface group groupId at x, y inside the clip box, once its elements are loaded.
    * Every top-level element of the group takes the given bounds slot; -1 gives each its own.
    */
   public static void drawGroup(int groupId, int clipMinX, int clipMinY, int clipMaxX, int clipMaxY, int x, int y, int boundsIndex) {
      if (SoundSystem.sceneManager.ensureLoaded(groupId)) {
         UiController.drawComponents(SoundSystem.sceneManager.elements[groupId], -1, clipMinX, clipMinY, clipMaxX, clipMaxY, x, y, boundsIndex);
      }
   }

   /**
    * Closes an open sub-interface: group is taken out of GameState.openInterfaces, its interface
    * is unloaded when unload is set, and the element it was attached to is drawn again.
    */
   public static void release(IdSequence group, boolean unload) {
      int interfaceId = group.width;
      long key = group.key;
      group.unlink();
      if (unload) {
         SoundSystem.sceneManager.unload(interfaceId);
      }

      ViewRefresher.refresh(SoundSystem.sceneManager.getElement((int) key));
   }

   /**
    * Script ops 7300 to 7499. Nothing in the program shows what any op of this range does (no
    * setter elsewhere mirrors one, and no caller or comment names one), so every op answers 2
    * (not handled, which aborts the script), as the dispatcher does for 3700 and 6900 to 7100.
    */
   public static int runCharOp(int op) {
      return 2;
   }

   /**
    * Script ops 7700 to 8099. Nothing in the program shows what any op of this range does, so
    * every op answers 2 (not handled), as the dispatcher does for 3700 and 6900 to 7100.
    */
   public static int runCharOpExtended(int op) {
      return 2;
   }

   /**
    * Script ops 1708 and 2708, among the kind-11 document ops (1707 asks whether the document is
    * loaded, 1709 reads one of its properties): a kind-11 element drops what its document holds,
    * the download and everything parsed from it (EventQueue.reset). Other kinds are left alone.
    */
   public static void resetElement(Element element) {
      if (element.kind == 11 && element.eventQueue != null) {
         ((EventQueue) element.eventQueue).reset();
      }
   }

   /**
    * Whether a button with a content type may send its click (ActionKind, opcode 24): only while
    * it is shown, that is not hidden.
    */
   public static boolean checkVisible(Element element) {
      return !element.hidden;
   }
}
