package app.engine;

/**
 * The client's millisecond clock. nextTimestamp never runs backwards: when the system clock is
 * set back, the step is added to a correction so later readings continue from the last one.
 */
public final class Clock {
   public static long lastTime;
   public static long correction;

   public static final synchronized long nextTimestamp() {
      long time = System.currentTimeMillis();
      if(time < lastTime) {
         correction += lastTime - time;
      }

      lastTime = time;
      return time + correction;
   }

   /**
    * Wall-clock milliseconds since the epoch, for dates such as cookie expiry.
    */
   public static final long now() {
      return System.currentTimeMillis();
   }
}
