package app.engine;

/**
 * Shared statics: the y (north) fine position the camera looks at; its x is NodeQueue.cameraX and
 * its height TlsSocket.nextCounter.
 */
public final class ChatMessages {
   public static int cameraY;
}
