/*
 * Moves the camera's three position values and its pitch and yaw a fraction of the way toward
 * targets each call. Each step is OpcodeTask.activeCount thousandths of the remaining distance
 * plus InterpolatedTile.instanceCount, and is clamped at the target so it never overshoots. The
 * static block fills BIT_MASKS with low-bit masks.
 */
package app.engine;

import app.view.ViewUtils;
import runtime.ops.OpcodeTask;

public abstract class Easing {
    public static String dll;
    public static final int[] BIT_MASKS;

    public static final void smoothTo(int targetX, int targetY, int targetScale) {
        int step = OpcodeTask.activeCount;
        int divisor = 1000;

        int currentX = CharsetTable.position;
        int deltaX = targetX - currentX;
        // Moving up uses ViewUtils.scaleWithOffset plus the fixed step, then snaps to the target
        // if the result passes it.
        if (currentX < targetX) {
            int newX = ViewUtils.scaleWithOffset(deltaX, step, divisor, currentX) + InterpolatedTile.instanceCount;
            CharsetTable.position = newX;
            if (newX > targetX) {
                CharsetTable.position = targetX;
            }
        }

        // Reread because the block above may have moved the value; after it the value is never
        // above the target, so the downward block runs only when the upward one did not.
        currentX = CharsetTable.position;
        if (currentX > targetX) {
            // Multiply before dividing to keep precision: position 500, target 100, activeCount
            // 250, instanceCount 2 gives 250*400/1000 + 2 = 102, so the new position is 398.
            CharsetTable.position = currentX - (OpcodeTask.activeCount * (CharsetTable.position - targetX) / 1000 + InterpolatedTile.instanceCount);
            if (CharsetTable.position < targetX) {
                CharsetTable.position = targetX;
            }
        }

        // The second axis follows the same up-then-down steps, using SecureRandomLoader.counter.
        int currentY = SecureRandomLoader.counter;
        int deltaY = targetY - currentY;
        if (currentY < targetY) {
            int newY = ViewUtils.scaleWithOffset(deltaY, step, divisor, currentY) + InterpolatedTile.instanceCount;
            SecureRandomLoader.counter = newY;
            if (newY > targetY) {
                SecureRandomLoader.counter = targetY;
            }
        }

        currentY = SecureRandomLoader.counter;
        if (currentY > targetY) {
            SecureRandomLoader.counter = currentY - (OpcodeTask.activeCount * (SecureRandomLoader.counter - targetY) / 1000 + InterpolatedTile.instanceCount);
            if (SecureRandomLoader.counter < targetY) {
                SecureRandomLoader.counter = targetY;
            }
        }

        // The third axis uses the same steps on MapRenderer.cameraZ toward targetScale.
        int currentZ = MapRenderer.cameraZ;
        int deltaZ = targetScale - currentZ;
        if (currentZ < targetScale) {
            int newZ = ViewUtils.scaleWithOffset(deltaZ, step, divisor, currentZ) + InterpolatedTile.instanceCount;
            MapRenderer.cameraZ = newZ;
            if (newZ > targetScale) {
                MapRenderer.cameraZ = targetScale;
            }
        }

        currentZ = MapRenderer.cameraZ;
        if (currentZ > targetScale) {
            MapRenderer.cameraZ = currentZ - (OpcodeTask.activeCount * (MapRenderer.cameraZ - targetScale) / 1000 + InterpolatedTile.instanceCount);
            if (MapRenderer.cameraZ < targetScale) {
                MapRenderer.cameraZ = targetScale;
            }
        }
    }

    /**
     * Turns the camera toward a pitch and yaw (Animation.resetGlobals' look-at turn) with the step
     * smoothTo moves the eye by; the yaw turns the short way round its 2048 units.
     */
    public static final void turnTo(int targetPitch, int targetYaw) {
        int pitch = GameState.cameraPitch;
        if (pitch < targetPitch) {
            pitch += OpcodeTask.activeCount * (targetPitch - pitch) / 1000 + InterpolatedTile.instanceCount;
            GameState.cameraPitch = pitch > targetPitch ? targetPitch : pitch;
        } else if (pitch > targetPitch) {
            pitch -= OpcodeTask.activeCount * (pitch - targetPitch) / 1000 + InterpolatedTile.instanceCount;
            GameState.cameraPitch = pitch < targetPitch ? targetPitch : pitch;
        }

        // Masking gives the clockwise distance in 0..2047, and anything over 1024 becomes
        // negative, so the turn takes the short way: yaw 2000, target 100 gives -1900 & 2047 =
        // 148, a turn of +148 through the wrap.
        int delta = targetYaw - Defaults.cameraYaw & 2047;
        if (delta > 1024) {
            delta -= 2048;
        }
        if (delta > 0) {
            int step = OpcodeTask.activeCount * delta / 1000 + InterpolatedTile.instanceCount;
            // When the step reaches the distance the yaw snaps to the target; the mask keeps the
            // result inside 0..2047 after crossing zero.
            Defaults.cameraYaw = (step >= delta ? targetYaw : Defaults.cameraYaw + step) & 2047;
        } else if (delta < 0) {
            int step = OpcodeTask.activeCount * -delta / 1000 + InterpolatedTile.instanceCount;
            Defaults.cameraYaw = (step >= -delta ? targetYaw : Defaults.cameraYaw - step) & 2047;
        }
    }

    static {
        BIT_MASKS = new int[33];
        BIT_MASKS[0] = 0;
        int mask = 2;

        // BIT_MASKS[i] holds the lowest i bits set
        for (int i = 1; i < 33; ++i) {
            // Overflow gives the top entries: at i = 31 mask is Integer.MIN_VALUE, so the entry is
            // Integer.MAX_VALUE; doubling then makes mask 0, so entry 32 is -1, all 32 bits.
            BIT_MASKS[i] = mask - 1;
            mask += mask;
        }
    }
}
