package app.engine;

/**
 * Holds its message and cause in public fields. The counters and client are static and shared
 * across all instances.
 */
public final class GameException extends RuntimeException {
   public String message;
   public RuntimeException cause;
   public static int retryCount = 0;
   public static int errorCount = 0;
   public static Client client;
}
