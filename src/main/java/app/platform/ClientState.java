/*
 * Gathers host details into a SystemInfo record and drives per-frame camera motion, alongside a
 * helper that copies 24 bytes of a Reader's data into a shared scratch array and writes those
 * bytes to the start of a random-access file. collectSystemInfo reads system properties and the OS
 * tag and turns them into small numeric codes. It stores the parsed Java version in this
 * instance's fields before copying them out. updateCamera is static and works only through shared
 * static state in GameState, NodeQueue, ChatMessages, TlsSocket and the map tables: a follow mode
 * tracks the player and fits zoom to nearby terrain, a free mode moves with held keys, and both
 * then apply yaw and pitch from a drag or from keys.
 */
package app.platform;

import app.engine.ChatMessages;

import app.engine.ItemDefinition;
import app.engine.CharsetTable;
import app.engine.DecodeTables;
import app.engine.GameState;
import app.engine.Opcode;
import app.engine.SystemInfo;
import app.engine.SceneNode;
import app.engine.RenderUtil;
import app.engine.NodeQueue;
import app.engine.Defaults;
import app.engine.SharedState;
import app.engine.RequestTask;
import app.engine.ValueType;
import app.engine.RequestQueue;
import app.engine.TlsSocket;
import app.engine.KeyboardBuffer;
import app.engine.MapTables;
import app.engine.Reader;
import app.engine.RandomAccessBuffer;
import app.engine.Actor;

import app.view.ViewUtils;

import client.cache.Interp;

import com.vallafen.mobile.VallafenActivity;

import java.util.Random;

/**
 * Holds a parsed Java version and collects system information; also hosts
 * the camera update and the scratch buffer copy.
 */
public final class ClientState {

    /**
     * Filled by collectSystemInfo and kept between calls; if a later parse fails partway, the
     * fields not yet reached keep their earlier values.
     */
    public int versionMajor = 0;
    public int versionMinor = 0;
    public int versionPatch = 0;

    public ClientState() {
    }

    /**
     * Builds a new SystemInfo on each call; a property that cannot be read keeps its default, so
     * an unreadable os.arch counts as not 64-bit and an unreadable java.version falls back to
     * "1.1".
     */
    public SystemInfo collectSystemInfo() {
        // Extract the name of the Operating System (OS) from the system tag.
        boolean osIsWindows = false;
        boolean osIsMac = false;
        boolean osIsLinux = false;

        // Only the start of ItemDefinition.tag is tested and the test is case-sensitive, so a tag
        // such as "sunos" falls through to code 4.
        if (ItemDefinition.tag.startsWith("win")) {
            osIsWindows = true;
        } else if (ItemDefinition.tag.startsWith("mac")) {
            osIsMac = true;
        } else if (ItemDefinition.tag.startsWith("linux")) {
            osIsLinux = true;
        }

        // OS code: 1 Windows, 2 Mac, 3 Linux, 4 anything else.
        int system = osIsWindows ? 1 :
                       osIsMac ? 2 :
                         osIsLinux ? 3 :
                           4;

        // Default OS version is empty, default Java vendor is Unknown.
        String versionStr = "";
        String versionStr2 = "Unknown";

        String archStr = "";
        String java_ver_str = "1.1";

        // Each read has its own try block so one failure does not discard the others; vendor and
        // Java version share a block, so a failure reading the vendor also leaves the version at
        // "1.1".
        try {
            archStr = System.getProperty("os.arch").toLowerCase();
        } catch (Exception ex) { }

        try {
            versionStr = System.getProperty("os.version").toLowerCase();
        } catch (Exception ex) { }

        try {
            versionStr2 = System.getProperty("java.vendor");
            java_ver_str = System.getProperty("java.version");
        } catch (Exception ex) { }

        int versionIndex = 0;

        // 64-bit if the architecture is amd64 or x86_64.
        boolean is64Bit = archStr.startsWith("amd64") ||
                            archStr.startsWith("x86_64");

        // Match the index of the version of Windows or Mac; 0 if unmatched.
        if (system != 1) {
            // Outside Windows, only Mac releases 10.4 through 10.13 get codes 20 to 29; the first
            // listed string found anywhere in os.version wins, and Linux, other systems and
            // unlisted Mac versions keep 0.
            if (system == 2) {
                if (versionStr.indexOf("10.4") != -1) {
                    versionIndex = 20;
                } else if (versionStr.indexOf("10.5") != -1) {
                    versionIndex = 21;
                } else if (versionStr.indexOf("10.6") != -1) {
                    versionIndex = 22;
                } else if (versionStr.indexOf("10.7") != -1) {
                    versionIndex = 23;
                } else if (versionStr.indexOf("10.8") != -1) {
                    versionIndex = 24;
                } else if (versionStr.indexOf("10.9") != -1) {
                    versionIndex = 25;
                } else if (versionStr.indexOf("10.10") != -1) {
                    versionIndex = 26;
                } else if (versionStr.indexOf("10.11") != -1) {
                    versionIndex = 27;
                } else if (versionStr.indexOf("10.12") != -1) {
                    versionIndex = 28;
                } else if (versionStr.indexOf("10.13") != -1) {
                    versionIndex = 29;
                }
            }
        } else if (versionStr.indexOf("4.0") != -1) {
            versionIndex = 1;
        } else if (versionStr.indexOf("4.1") != -1) {
            versionIndex = 2;
        } else if (versionStr.indexOf("4.9") != -1) {
            versionIndex = 3;
        } else if (versionStr.indexOf("5.0") != -1) {
            versionIndex = 4;
        } else if (versionStr.indexOf("5.1") != -1) {
            versionIndex = 5;
        } else if (versionStr.indexOf("5.2") != -1) {
            versionIndex = 8;
        } else if (versionStr.indexOf("6.0") != -1) {
            versionIndex = 6;
        } else if (versionStr.indexOf("6.1") != -1) {
            versionIndex = 7;
        } else if (versionStr.indexOf("6.2") != -1) {
            versionIndex = 9;
        } else if (versionStr.indexOf("6.3") != -1) {
            versionIndex = 10;
        } else if (versionStr.indexOf("10.0") != -1) {
            versionIndex = 11;
        }

        // Index to represent the java vendor e.g. Sun, Microsoft.
        int java_ven_idx = 4;

        // The vendor is tested case-insensitively in order sun, microsoft, apple, oracle, so a
        // vendor string containing both "sun" and "oracle" gets 1; no match keeps 4.
        if (versionStr2.toLowerCase().indexOf("sun") != -1) {
            java_ven_idx = 1;
        } else if (versionStr2.toLowerCase().indexOf("microsoft") != -1) {
            java_ven_idx = 2;
        } else if (versionStr2.toLowerCase().indexOf("apple") != -1) {
            java_ven_idx = 3;
        } else if (versionStr2.toLowerCase().indexOf("oracle") != -1) {
            java_ven_idx = 5;
        }

        // Get the version code from Java.
        // e.g. 1.8.0_151 => major 8, minor 0, patch 151; 11.0.2 => 11, 0, 2.
        if (java_ver_str.startsWith("1.")) {
            // Split the Java version by '.' and the last part by '_'
            String versionCode[] = java_ver_str.split("\\.");

            try {
                // Legacy form: the second dot-separated part is the major and the third is split
                // on '_' into minor and patch; "1.6.0" has no '_', so minor becomes 0, reading the
                // patch throws, and versionPatch keeps its old value.
                this.versionMajor = Integer.parseInt(versionCode[0 + 1]);
                versionCode = versionCode[0 + 2].split("_");
                this.versionMinor = Integer.parseInt(versionCode[0]);
                this.versionPatch = Integer.parseInt(versionCode[0 + 1]);
            } catch (Exception ignored) { }
        } else {
            // Split the Java version by '.'
            String versionCode[] = java_ver_str.split("\\.");

            try {
                // A bare "17" sets only the major before the index throws, and "11-ea" fails to
                // parse at once, leaving all three fields unchanged.
                this.versionMajor = Integer.parseInt(versionCode[0]);
                this.versionMinor = Integer.parseInt(versionCode[0 + 1]);
                this.versionPatch = Integer.parseInt(versionCode[0 + 2]);
            } catch (Exception ignored) { }
        }

        // Reported memory size in MB: a random value from 221 to 250.
        Runtime.getRuntime();
        // 230686720 is exactly 220 MB and 0x1e00000 is 30 MB, so ram lies from 220 MB to just
        // under 250 MB; after the +1, ram_mb is 221 to 250, e.g. a draw of 0 gives 220 + 1 = 221.
        long ram = (long) (230686720
                             + new Random().nextInt(0x1e00000));
        int ram_mb = (int) (ram / 1048576L) + 1;

        // The processor count is reported only when the parsed major exceeds 3; the "1.1" fallback
        // sets the major to 1, and a parse that never set it leaves 0, so either case reports 0.
        int CPU = this.versionMajor > 3 ?
                    Runtime.getRuntime().availableProcessors() :
                    0;

        // Passed on as three zeros.
        int[] n = new int[3];

        SystemInfo info = new SystemInfo();
        info.d = system;
        info.e = is64Bit;
        info.f = versionIndex;
        info.g = java_ven_idx;
        info.h = this.versionMajor;
        info.i = this.versionMinor;
        info.j = this.versionPatch;
        info.k = ram_mb;
        info.l = CPU;
        info.m = n;

        return info;
    }

    /**
     * Copies 24 bytes from a PacketBuffer into the scratch buffer and writes
     * them to the start of the cache file.
     */
    public static void copyBytes(int offset, Reader buf) {
        // Here dst holds the Reader's data and is read from in every copy, while src is the
        // scratch array being filled; offset + 24 must not exceed buf.data's length, or the loops
        // throw ArrayIndexOutOfBoundsException.
        byte[] dst = buf.data;
        byte[] src = GameState.scratch;
        // The scratch array is created on first use and stored in GameState, so later calls refill
        // the same 24 bytes while that field stays set.
        if (src == null) {
            // Lazily allocate a 24-byte scratch array.
            GameState.scratch = new byte[24];
            src = GameState.scratch;
        }
        if (src == dst) {
            // Same array: choose the copy direction that handles overlap.
            if (offset == 0) {
                // No-op when offset is 0.
            } else if (offset >= 0 || offset + 24 <= 0) {
                // Copy forward.
                for (int j = offset, k = 0; j < 24 + offset; k++, j++) {
                    // The explicit increments plus the loop's own advance j and k by eight per
                    // pass, so three passes cover the 24 bytes: offset..offset+7,
                    // offset+8..offset+15 and offset+16..offset+23.
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                    j++;
                    k++;
                    src[k] = dst[j];
                }
            } else {
                // Overlapping (offset < 0): copy backward.
                for (int from = offset + 23, to = 23; from >= offset + 7; to--, from--) {
                    // Also three passes of eight, top down: from starts at offset+23, offset+15
                    // and offset+7, and the loop ends once from drops below offset+7.
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                    to--;
                    from--;
                    src[to] = dst[from];
                }
            }
        } else {
            // Copy forward, eight bytes per pass.
            for (int to = 0, from = offset; from < 24 + offset; to++, from++) {
                // Same eight-per-pass unrolling; to and from advance together, so byte offset+i
                // lands at scratch index i for i from 0 to 23.
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
                to++;
                from++;
                src[to] = dst[from];
            }
        }
        // The file gets its 24 bytes from buf.data at offset, not from the scratch copy, and they
        // go to position 0; any exception during the seek or write is dropped, and the scratch
        // copy stays in place.
        RandomAccessBuffer file = DecodeTables.randomDataFile;
        if (file != null) {
            try {
                file.seek(0L);
                DecodeTables.randomDataFile.write(buf.data, offset, 24);
            } catch (Exception ex) { }
        }
    }

    /**
     * Updates camera position and rotation each frame based on player state.
     */
    public final static void updateCamera() {
        Actor currentPlayer;
        // Follow mode reads SharedState.lastEvent's coordinates without a null check, so it needs
        // a current player.
        if (GameState.mode == 0) {
            currentPlayer = SharedState.lastEvent;
            int targetX = currentPlayer.x;
            int targetY = currentPlayer.y;
            int cameraDeltaX = NodeQueue.cameraX - targetX;
            int cameraDeltaY = ChatMessages.cameraY - targetY;
            // Snap both axes when the camera is too far from the player.
            if (cameraDeltaX < -500 || cameraDeltaX > 500 || cameraDeltaY < -500 || cameraDeltaY > 500) {
                NodeQueue.cameraX = targetX;
                ChatMessages.cameraY = targetY;
            }
            // Interp.interpolate is called only when target and camera differ, so after a snap no
            // call is made for that axis this frame.
            if (targetX != NodeQueue.cameraX)
                NodeQueue.cameraX = Interp.interpolate(targetX, NodeQueue.cameraX, 16, NodeQueue.cameraX);
            if (targetY != ChatMessages.cameraY)
                ChatMessages.cameraY = Interp.interpolate(targetY, ChatMessages.cameraY, 16, ChatMessages.cameraY);
            // Shifting by 7 turns world units into tile indices at 128 units per tile, e.g. 6400
            // >> 7 = 50.
            int tileCenterX = NodeQueue.cameraX >> 7;
            int tileCenterY = ChatMessages.cameraY >> 7;
            int cameraY = ViewUtils.interpolateHeight(NodeQueue.cameraX, ChatMessages.cameraY, SceneNode.currentPlane);
            int maxDistance = 0;
            // These bounds keep the 9x9 scan from centre-4 to centre+4 inside 0..103: the smallest
            // accepted centre, 4, reaches 0 and the largest, 99, reaches 103. Outside them
            // maxDistance stays 0 and the zoom target falls to the 32768 floor.
            if (tileCenterX > 3 && tileCenterY > 3 && tileCenterX < 100 && tileCenterY < 100) {
                for (int tileX = tileCenterX - 4; tileX <= tileCenterX + 4; tileX++) {
                    for (int tileY = tileCenterY - 4; tileY <= tileCenterY + 4; tileY++) {
                        int plane = SceneNode.currentPlane;
                        // When the tile's plane-1 flag has bit value 2, the height is read from
                        // the plane above, but never beyond plane 3.
                        if (plane < 3 && ((MapTables.tileFlags[1][tileX][tileY] & 2) == 2))
                            plane++;
                        // Keeps the largest amount by which the camera height exceeds any nearby
                        // lightTable entry; tiles higher than the camera give negative values and
                        // never beat the starting 0.
                        int distance = cameraY - MapTables.lightTable[plane][tileX][tileY];
                        if (distance > maxDistance)
                            maxDistance = distance;
                    }
                }
            }
            // The target is 192 per unit of that distance, clamped to 32768..98048: a distance of
            // 200 gives 38400, and 511 or more hits the cap.
            int targetZoom = maxDistance * 192;
            if (targetZoom > 98048)
                targetZoom = 98048;
            if (targetZoom < 32768)
                targetZoom = 32768;
            // Rising and falling zoom pass different parameters to Interp.interpolate, 24 and 80;
            // when target and zoom are equal, zoom is left untouched.
            if (targetZoom > GameState.zoom) {
                GameState.zoom = Interp.interpolate(targetZoom, GameState.zoom, 24, GameState.zoom);
            } else if (targetZoom < GameState.zoom) {
                GameState.zoom = Interp.interpolate(targetZoom, GameState.zoom, 80, GameState.zoom);
            }
            currentPlayer = SharedState.lastEvent;
            int newHeight = ViewUtils.interpolateHeight(currentPlayer.x, currentPlayer.y, SceneNode.currentPlane);
            // nextCounter becomes the ground height under the player minus GameState.baseHeight,
            // measured at the player's position rather than the camera's.
            TlsSocket.nextCounter = newHeight - GameState.baseHeight;
        } else if (GameState.mode == 1) {
            // A pending recentre completes only when the player exists and its first
            // slotIds/slotTimes pair lies within 0..103; otherwise the flag stays set and the next
            // frame tries again.
            if (GameState.recenterPending) {
                currentPlayer = SharedState.lastEvent;
                if (currentPlayer != null) {
                    int targetTileX = currentPlayer.slotIds[0];
                    int targetTileY = currentPlayer.slotTimes[0];
                    if (targetTileX >= 0 && targetTileY >= 0 && targetTileX < 104 && targetTileY < 104) {
                        NodeQueue.cameraX = currentPlayer.x;
                        int worldHeight = ViewUtils.interpolateHeight(NodeQueue.cameraX, currentPlayer.y, SceneNode.currentPlane);
                        int heightDifference = worldHeight - GameState.baseHeight;
                        // nextCounter is only lowered here, so an offset already below the
                        // player's ground is kept.
                        if (heightDifference < TlsSocket.nextCounter)
                            TlsSocket.nextCounter = heightDifference;
                        ChatMessages.cameraY = SharedState.lastEvent.y;
                        GameState.recenterPending = false;
                    }
                }
            }
            KeyboardBuffer keyboard = GameState.keyboard;
            // Direction uses a 2048-step circle: the first key pair picks 0 or 1024, and the
            // second pair turns that into 1792 or 256 from 0, 1280 or 768 from 1024, or, alone,
            // 1536 or 512; with no keys it stays -1.
            int travelDir = -1;
            if (keyboard.isKeyHeld(33))
                travelDir = 0;
            else if (keyboard.isKeyHeld(49))
                travelDir = 1024;
            if (keyboard.isKeyHeld(48))
                if (travelDir == 0)
                    travelDir = 1792;
                else if (travelDir == 1024)
                    travelDir = 1280;
                else
                    travelDir = 1536;
            else if (keyboard.isKeyHeld(50))
                if (travelDir == 0)
                    travelDir = 256;
                else if (travelDir == 1024)
                    travelDir = 768;
                else
                    travelDir = 512;
            int travelPitch = 0;
            if (keyboard.isKeyHeld(35))
                travelPitch = -1;
            else if (keyboard.isKeyHeld(51))
                travelPitch = 1;
            int maxSpeed = 0;
            // Held keys only set the speed cap and direction; after release moveDir and moveSide
            // keep their last values, so movement coasts that way while speed decays.
            int hasInput = ((travelDir >= 0 || travelPitch != 0) ? 1 : 0);
            if (hasInput == 1) {
                int selectedSpeed = (keyboard.isKeyHeld(81) ? GameState.fastSpeed : GameState.slowSpeed);
                maxSpeed = 16 * selectedSpeed;
                GameState.moveDir = travelDir;
                GameState.moveSide = travelPitch;
            }
            // Speed climbs by an eighth of the cap per call and loses a tenth when above it: a cap
            // of 32 is reached in 8 steps of 4, and on release it runs 32, 28, 25, 22 and so on,
            // integer division finally reaching 0.
            if (GameState.moveSpeed < maxSpeed) {
                GameState.moveSpeed += maxSpeed / 8;
                if (GameState.moveSpeed > maxSpeed)
                    GameState.moveSpeed = maxSpeed;
            } else if (GameState.moveSpeed > maxSpeed) {
                GameState.moveSpeed = GameState.moveSpeed * 9 / 10;
            }
            if (GameState.moveSpeed > 0) {
                // Each call moves speed / 16 units; the angle is taken relative to
                // Defaults.cameraYaw and wrapped by & 0x7ff before indexing the sine and cosine
                // tables, e.g. 256 - 512 = -256 becomes 1792.
                int bx = GameState.moveSpeed / 16;
                if (GameState.moveDir >= 0) {
                    int tileUnit = GameState.moveDir - Defaults.cameraYaw & 0x7ff;
                    int dx = RenderUtil.sinTable[tileUnit];
                    int dy = RenderUtil.cosTable[tileUnit];
                    NodeQueue.cameraX = ViewUtils.scaleWithOffset(bx, dx, 65536, NodeQueue.cameraX);
                    ChatMessages.cameraY = ViewUtils.scaleWithOffset(dy, bx, 65536, ChatMessages.cameraY);
                }
                if (GameState.moveSide != 0) {
                    // Vertical travel adds speed/16 times moveSide to nextCounter, then clamps it
                    // so it never rises above 0.
                    TlsSocket.nextCounter += bx * GameState.moveSide;
                    if (TlsSocket.nextCounter > 0)
                        TlsSocket.nextCounter = 0;
                }
            } else {
                // The reset to -1 happens only once speed has reached 0, which ends coasting; with
                // speed 0 the -1 in moveSide has no effect.
                GameState.moveDir = -1;
                GameState.moveSide = -1;
            }
            // Holding key 13 queues a request built from Opcode.OPCODE_3 and the session's
            // textSource, and from the next frame the camera follows the player again.
            if (keyboard.isKeyHeld(13)) {
                GameState.session.enqueue(RequestQueue.createBuffer(Opcode.OPCODE_3, GameState.session.textSource));
                GameState.mode = 0;
            }
        }
        // Velocity is twice the pointer delta, and lastX moves halfway to the pointer, or all the
        // way on a one-pixel step, because for a +1 step the halved sum rounds back to the old
        // value. E.g. lastX 100 and mouseX 110 give yawVelocity 20 and lastX 105.
        if (VallafenActivity.scrolled && RequestTask.initialized && GameState.dragging && GameState.dragTarget == null) {
            int cameraDeltaX = ValueType.mouseX - GameState.lastX;
            GameState.yawVelocity = 2 * cameraDeltaX;
            if (cameraDeltaX == -1 || cameraDeltaX == 1)
                GameState.lastX = ValueType.mouseX;
            else
                GameState.lastX = (GameState.lastX + ValueType.mouseX) / 2;
            // The vertical delta is lastY - mouseY, so moving the pointer towards smaller Y gives
            // a positive pitch velocity.
            int cameraDeltaY = GameState.lastY - ValueType.mouseY;
            GameState.pitchVelocity = 2 * cameraDeltaY;
            if (cameraDeltaY == -1 || cameraDeltaY == 1)
                GameState.lastY = ValueType.mouseY;
            else
                GameState.lastY = (GameState.lastY + ValueType.mouseY) / 2;
        } else {
            KeyboardBuffer keyboard = GameState.keyboard;
            // Without a drag, each key pair pulls yaw velocity towards -24 or 24 and pitch
            // velocity towards 12 or -12; with neither key of a pair held, that velocity halves
            // each call, e.g. 20, 10, 5, 2, 1, 0.
            if (keyboard.isKeyHeld(96)) {
                GameState.yawVelocity = Interp.interpolate(-24, GameState.yawVelocity, 2, GameState.yawVelocity);
            } else if (keyboard.isKeyHeld(97)) {
                GameState.yawVelocity = Interp.interpolate(24, GameState.yawVelocity, 2, GameState.yawVelocity);
            } else {
                GameState.yawVelocity /= 2;
            }
            if (keyboard.isKeyHeld(98)) {
                GameState.pitchVelocity = Interp.interpolate(12, GameState.pitchVelocity, 2, GameState.pitchVelocity);
            } else if (keyboard.isKeyHeld(99)) {
                GameState.pitchVelocity = Interp.interpolate(-12, GameState.pitchVelocity, 2, GameState.pitchVelocity);
            } else {
                GameState.pitchVelocity /= 2;
            }
            // Tracking the pointer on every non-drag frame means a drag that starts later measures
            // its delta from the current position and does not jump.
            GameState.lastX = ValueType.mouseX;
            GameState.lastY = ValueType.mouseY;
        }
        // Half of each velocity is applied per call; yaw wraps into 0..2047, e.g. 2040 + 20/2 =
        // 2050 & 0x7ff = 2, while pitch is clamped to 128..383 instead of wrapped.
        GameState.cameraYaw += GameState.yawVelocity / 2;
        GameState.cameraYaw &= 0x7ff;
        GameState.pitch += GameState.pitchVelocity / 2;
        if (GameState.pitch < 128)
            GameState.pitch = 128;
        if (GameState.pitch > 383)
            GameState.pitch = 383;
    }

    public ClientState(int ignored) {
    }

}
