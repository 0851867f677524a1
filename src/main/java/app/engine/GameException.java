package app.engine;

/**
 * Holds its message and cause in public fields. The counters and client are static and shared
 * across all instances.
 */
public final class GameException extends RuntimeException {
   public String context;
   public RuntimeException reason;
   public static int retryCount = 0;
   public static int errorCount = 0;
   public static GameState client;
   // Set to 2 by the activity once the params are read and the cache folders are set up.
   public static int stage;

   @Override
   public String getMessage() {
      return context;
   }

   @Override
   public synchronized Throwable getCause() {
      return reason;
   }
}
