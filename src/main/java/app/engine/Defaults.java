package app.engine;

/**
 * Shared statics: the yaw the 3D view is drawn with this frame (0 to 2047). The eye's x, height
 * and z are CharsetTable.position, SecureRandomLoader.counter and MapRenderer.cameraZ; its pitch
 * is GameState.cameraPitch.
 */
public final class Defaults {
   public static int cameraYaw;
}
