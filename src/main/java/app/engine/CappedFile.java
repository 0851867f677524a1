/*
 * Wraps a RandomAccessFile opened for read and write, counting bytes read and written in position
 * and refusing any write that would pass limit. It also holds two static helpers that add players
 * and NPCs to MapRenderer.mapSprite. The file is opened by the constructor, and close nulls the
 * handle, so later closes and finalization do nothing. Both helpers share
 * GameState.collisionFlags, stamped with GameState.frameTick, so within one frame a tile centre is
 * claimed by the first entity standing exactly on it.
 */
package app.engine;

import app.view.ViewUtils;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.SyncFailedException;

public final class CappedFile {
    public final long limit;
    public long position;
    public RandomAccessFile file;

    public CappedFile(File file, long limit) {
        try {
            // A limit of -1 means unlimited and becomes Long.MAX_VALUE; any other value, including
            // 0, is kept as given.
            this.limit = -1L == limit ? Long.MAX_VALUE : limit;
            // An existing file already longer than the cap is deleted, so the RandomAccessFile
            // below starts from an empty file.
            if (file.length() > this.limit) {
                file.delete();
            }

            this.file = new RandomAccessFile(file, "rw");
            this.position = 0L;
            // Reads the first byte and writes the same value back at offset 0, which leaves the
            // contents as they were; an empty file is not written.
            int nextByte = this.file.read();
            if (nextByte != -1) {
                this.file.seek(0L);
                this.file.write(nextByte);
            }

            // Rewinds so that reads and writes start at offset 0, matching position.
            this.file.seek(0L);
        } catch (Throwable thrown) {
            // Checked exceptions such as IOException leave the constructor unwrapped through
            // sneakyThrow.
            throw sneakyThrow(thrown);
        }
    }

    public static void updateEntityMovement(Player player, boolean flag) {
        if (player != null && player.isReady() && !player.isMuted) {
            player.isHidden = false;
            int i = GameState.cycle;
            // The player is hidden only when RegionData.count is above 200, flag is set and the
            // current animation is the idle one.
            if (RegionData.count > 200 && flag == true && player.animId == player.idleAnim) {
                player.isHidden = true;
            }

            // Fine coordinates are 128 per tile: x = 6464 gives tile 50, and 6464 & 127 = 64 is
            // the tile's centre.
            int tileX = player.x >> 7;
            int tileY = player.y >> 7;
            if (tileX >= 0 && tileX < 104 && tileY >= 0 && tileY < 104) {
                long packedEvent = Player.packState(false, 0, 0, 0, player.stepCount);
                // With a companion and the cycle inside [freezeStart, freezeEnd), the player is
                // added with a footprint from headingA to animFrameA and headingB to animFrameB,
                // so 3 to 4 gives a width of 2, and the per-tile claim is skipped.
                if (player.companion != null && GameState.cycle >= player.freezeStart && GameState.cycle < player.freezeEnd) {
                    player.isHidden = false;
                    player.originY = ViewUtils.interpolateHeight(player.x, player.y,
                            SceneNode.currentPlane);
                    player.sceneCycle = GameState.cycle;
                    MapRenderer.mapSprite.addEntity(SceneNode.currentPlane, player.headingA, player.headingB,
                            player.animFrameA - player.headingA + 1, player.animFrameB - player.headingB + 1, player.x,
                            player.y, player.originY, player, player.yaw, true, packedEvent, 0);
                } else {
                    // Only a player exactly on a tile centre claims the tile; if another entity
                    // already stamped it with this frameTick, the player is not added this frame.
                    if ((player.x & 127) == 64 && (player.y & 127) == 64) {
                        if (GameState.collisionFlags[tileX][tileY] == GameState.frameTick)
                            return;

                        GameState.collisionFlags[tileX][tileY] = GameState.frameTick;
                    }

                    player.originY = ViewUtils.interpolateHeight(player.x, player.y,
                            SceneNode.currentPlane);
                    player.sceneCycle = GameState.cycle;
                    // Otherwise the player is added as a point with radius 60, carrying its busy
                    // value.
                    MapRenderer.mapSprite.addEntity(SceneNode.currentPlane, player.x, player.y, player.originY, 60,
                            player, player.yaw, packedEvent, player.busy);
                }
            }
        }
    }

    /**
     * Puts the listed NPCs whose definition's renderPriority equals priority into the scene, like
     * updateEntityMovement does for players: only inside the 104-tile area, one size-1 NPC per
     * tile centre, and not while a transformed definition resolves to nothing.
     */
    public static void addNpcs(boolean priority) {
        for (int i = 0; i < GameState.activeCount; ++i) {
            int index = GameState.activeIds[i];
            QueryState npc = GameState.states[index];
            if (npc == null || !npc.isReady() || npc.target.renderPriority != priority) {
                continue;
            }

            if (npc.target.parentIds != null && npc.target.getParent() == null) {
                continue;
            }

            int tileX = npc.x >> 7;
            int tileY = npc.y >> 7;
            if (tileX < 0 || tileX >= 104 || tileY < 0 || tileY >= 104) {
                continue;
            }

            // Only size-1 NPCs on a tile centre take part in the per-tile claim; larger NPCs are
            // added whatever the tile holds.
            if (npc.size == 1 && (npc.x & 127) == 64 && (npc.y & 127) == 64) {
                if (GameState.collisionFlags[tileX][tileY] == GameState.frameTick) {
                    continue;
                }

                GameState.collisionFlags[tileX][tileY] = GameState.frameTick;
            }

            // The first argument is set for non-interactable definitions, and the NPC index goes
            // where players pass stepCount, with 1 in the fourth argument where players pass 0.
            long tag = Player.packState(!npc.target.interactable, 0, 0, 1, index);
            npc.lastSeen = GameState.cycle;
            // The footprint's centre sets the ground height; 60 + (size - 1) * 64 is its radius.
            int offset = npc.size * 64 - 64;
            int height = ViewUtils.interpolateHeight(npc.x + offset, npc.y + offset, SceneNode.currentPlane);
            MapRenderer.mapSprite.addEntity(SceneNode.currentPlane, npc.x, npc.y, height, offset + 60, npc, npc.yaw, tag, npc.busy);
        }
    }

    public final void close(boolean sync) throws IOException {
        // A null handle means the file is already closed, so closing again does nothing.
        if (file != null) {
            if (sync) {
                try {
                    // Forces written data to the device; a SyncFailedException is ignored so that
                    // the file is still closed.
                    file.getFD().sync();
                } catch (SyncFailedException ignored) {
                }
            }

            file.close();
            file = null;
        }
    }

    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int count = file.read(buffer, offset, length);
        // At end of file the call returns -1 and position stays as it is.
        if (count > 0) {
            position += (long) count;
        }

        return count;
    }

    public final void write(byte[] buffer, int offset, int length) throws IOException {
        // With limit 100, position 90 and length 20, 110 > 100, so one byte of value 1 is written
        // at offset limit and EOFException is thrown without writing the buffer or moving
        // position. A write that ends exactly at limit is allowed.
        if (position + (long) length > limit) {
            file.seek(limit);
            file.write(1);
            throw new EOFException();
        } else {
            file.write(buffer, offset, length);
            position += length;
        }
    }

    @Override
    public final void finalize() throws IOException {
        // A file that was never closed is closed here without a sync.
        if (file != null) {
            System.out.println("");
            close(false);
        }

    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
