package app.engine;

/**
 * Shared statics: the root sound sink that the audio output renders (mixer), the x the camera
 * looks at (its y is ChatMessages.cameraY), the scene-loading flag, and the bit-count helper.
 */
public final class NodeQueue {
   public static SoundSink mixer = new SoundSink();
   public static int cameraX;
   public static boolean busy;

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
