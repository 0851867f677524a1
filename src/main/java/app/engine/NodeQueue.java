package app.engine;

/**
 * Shared statics: the root sound sink that the audio output renders (mixer), the x the camera
 * looks at (its y is ChatMessages.cameraY), the scene-loading flag, and the bit-count helper.
 */
public final class NodeQueue {
   public static SoundSink mixer = new SoundSink();
   public static int cameraX;
   public static boolean busy;

   /**
    * A NodeQueue object is the title screen's rune animation (ViewUtils.loadTitleScreen, kept in
    * ConfigDefinition.nodeQueue): the rune sprites it cycles through, a 256-entry colour ramp
    * (buffer), and its position: count frames shown, offset and cursor into the sprites, phase
    * and step of the glow, tick the cycle it last moved on.
    */
   public int[] buffer;
   public int count;
   public int offset;
   public int cursor;
   public int phase;
   public int step;
   public int tick;
   public SpriteRasteriser[] sprites;
   /**
    * The animation's working rows, made while it is drawn; MapZone.setGameState drops them with the
    * other title assets when the title closes, and resets readIndex and writeIndex.
    */
   public int[] head;
   public int[] tail;
   public int[] front;
   public int[] back;
   public int[] pending;
   public int[] spare;
   public int readIndex;
   public int writeIndex;

   /**
    * Fills buffer with the glow ramp: black through red and yellow to white, 64 entries each.
    */
   public final void init() {
      for (int i = 0; i < 64; ++i) {
         buffer[i] = i * 4 << 16;
         buffer[i + 64] = 0xff0000 | i * 4 << 8;
         buffer[i + 128] = 0xffff00 | i * 4;
         buffer[i + 192] = 0xffffff;
      }
   }

   public static void setBusy(boolean value) {
      busy = value;
   }

   /**
    * The number of bits needed for value: 0 for 0, 1 for 1, 3 for 4 to 7, 32 for a negative value.
    */
   public static int ilog(int value) {
      return 32 - Integer.numberOfLeadingZeros(value);
   }
}
