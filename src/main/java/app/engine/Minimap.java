package app.engine;

/**
 * Shared statics: the alternate camera's pitch (PlayerAppearance.renderScene writes the
 * alternate camera's eye to Projectile.altCameraX, OpcodeTask.altCameraY, Projectile.altCameraZ,
 * this and SharedState.altCameraYaw).
 */
public final class Minimap {
   public static int lastX;
}
