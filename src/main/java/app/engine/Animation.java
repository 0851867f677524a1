/*
 * Manages animated texture frames described in an index store. The constructor parses one record
 * per file id. decodeFrame turns a frame's sprite files into a square pixel array on demand, and
 * advance scrolls the arrays of frames fetched since its last call. Decoded frames sit in a list
 * with the most recent first, limited by budget, which starts at 20; reset drops every decoded
 * array and restores the budget. getLoadedPercent reports the share of sprite files the archive
 * already holds. The two static helpers, one easing the camera and clearing UI state and one
 * writing settings to a preference file, use only global state.
 */
package app.engine;

import app.layout.ClientState;
import runtime.ops.OpcodeTask;

public final class Animation {

    /**
     * Decoded frames with the most recent first. When budget is 0, decodeFrame evicts the tail.
     */
    public NodeList2 cache;
    public final FileLoader archive;
    public final Frame[] frames;
    public int budget;   // free cache slots left
    public final int defaultBudget; // budget restored by reset()
    /**
     * Applied to every palette entry during decoding, so a new gamma affects only frames decoded
     * after it is set or after reset.
     */
    public double gamma;
    /**
     * Edge length of decoded frames: 128 gives 16384 pixels per frame.
     */
    public final int size;

    public Animation(FileLoader indexStore, FileLoader archive, double gamma) {
        this.cache = new NodeList2();
        this.archive = archive;
        this.budget = this.defaultBudget = 20;
        this.gamma = gamma;
        this.size = 128;
        // The frame array is sized by the file count and indexed by file id, so any index not
        // listed in ids stays null.
        int[] ids = indexStore.getFileIds(0);
        if(ids != null) {
            int count = ids.length;
            this.frames = new Frame[indexStore.getFileCount(0)];
            for(int b = 0; b < count; b++) {
                Reader buffer = new Reader(indexStore.loadFile(0, ids[b], null));
                Frame frame = new Frame();
                frame.dirty = false;
                // This first ushort, stored in delay, is the value colourOf returns.
                frame.delay = buffer.readUnsignedShort();
                frame.flag = buffer.readUnsignedByte() == 1;
                int spriteCount = buffer.readUnsignedByte();
                // Each record holds an average colour (ushort), a flag byte, a sprite count, one ushort file
                // index per sprite, two runs of count − 1 offset bytes, one int colour per sprite,
                // then type and amount bytes. A count outside 1 to 4 aborts loading.
                if(spriteCount < 1 || spriteCount > 4) {
                    throw new RuntimeException();
                }

                frame.frameIndices = new int[spriteCount];
                for(int i = 0; i < spriteCount; i++) {
                    frame.frameIndices[i] = buffer.readUnsignedShort();
                }

                // Both offset runs exist only for two or more sprites. With one sprite they stay
                // null, which decodeFrame allows because it reads offsets1 only from the second
                // sprite on.
                if(spriteCount > 1) {
                    frame.offsets1 = new int[spriteCount - 1];
                    for(int i = 0; i < spriteCount - 1; i++) {
                        frame.offsets1[i] = buffer.readUnsignedByte();
                    }
                }

                if(spriteCount > 1) {
                    frame.offsets2 = new int[spriteCount - 1];
                    for(int i = 0; i < spriteCount - 1; i++) {
                        frame.offsets2[i] = buffer.readUnsignedByte();
                    }
                }

                frame.colors = new int[spriteCount];
                for(int i = 0; i < spriteCount; i++) {
                    frame.colors[i] = buffer.readInt();
                }

                frame.type = buffer.readUnsignedByte();
                frame.amount = buffer.readUnsignedByte();
                // pixels stays null until decodeFrame fills it, and decodeFrame uses that null to
                // tell undecoded frames apart.
                frame.pixels = null;
                this.frames[ids[b]] = frame;
            }
        } else {
            this.frames = new Frame[0];
        }
    }

    public static final void resetGlobals() {
        // Eases the camera toward the alt position and yaw first. The clearing below runs only
        // when the five compared values all match after easing.
        Easing.smoothTo(Projectile.altCameraX, OpcodeTask.altCameraY, Projectile.altCameraZ);
        Easing.turnTo(Minimap.lastX, SharedState.altCameraYaw);
        if(Projectile.altCameraX != CharsetTable.position || SecureRandomLoader.counter != OpcodeTask.altCameraY || MapRenderer.cameraZ != Projectile.altCameraZ || Minimap.lastX != GameState.cameraPitch || SharedState.altCameraYaw != Defaults.cameraYaw) {
            return;
        }
        GameState.dialogOpen = false;
        GameState.showChat = false;
        GameState.showMap = false;
        GameState.showStatus = false;
        // Once the camera is settled, the dialog, chat, map and status flags, several counters and
        // the three pending UI references are cleared.
        RenderCache.cacheSize = 0;
        SceneNode2.sharedCount = 0;
        CharsetTable.pendingCharset = 0;
        RangeTask.bufferIndex = 0;
        OpcodeTask.activeCount = 0;
        InterpolatedTile.instanceCount = 0;
        NamedPriority.instanceCount = 0;
        GameState.pendingOverlay = null;
        GameState.pendingPanel = null;
        GameState.pendingDialog = null;

    }

    public static void saveState() {
        CappedFile file = null;

        // Any failure while opening or writing is ignored. The file is still closed if it was
        // opened, and close has its own try, so a failed close is ignored too.
        try {
            file = FloatCurve.openPreferenceFile("", RenderCache.renderer.label, true);
            Reader buffer = AudioSettings.settings.readAll();
            file.write(buffer.data, 0, buffer.position);
        } catch (Exception e) {
        }

        if(file != null) {
            try {
                file.close(true);
            } catch (Exception e) {
            }
        }

    }

    public final void advance(int dt) {
        // Only frames with a nonzero type that decodeFrame marked dirty since the last call are
        // moved, and each is marked clean afterwards, so a frame not fetched between calls stays
        // still.
        for(int f = 0; f < this.frames.length; f++) {
            Frame frame = this.frames[f];
            if(frame != null && frame.type != 0 && frame.dirty) {
                int[] lut = frame.pixels;
                if(lut != null) {
                    int amount = frame.amount;
                    if(frame.type == 1 || frame.type == 3) {
                        // Frame.scratch is one buffer shared by all frames. It grows when too
                        // small and is swapped with the frame's array after each shift, so no new
                        // array is needed once it is large enough.
                        if(Frame.scratch == null || Frame.scratch.length < lut.length) {
                            Frame.scratch = new int[lut.length];
                        }

                        // A 4096-entry array is a 64-pixel square; otherwise rows are 128 wide.
                        // Types 1 and 3 shift by whole rows: with width 128, amount 2 and dt 1 the
                        // offset is 256, so each pixel takes the one two rows later, wrapped by
                        // the mask. Type 1 negates the offset.
                        int rowWidth = lut.length == 128 * 32 ? 64 : 128;
                        int len = lut.length;
                        int d = rowWidth * amount * dt;
                        int masky = len - 1;
                        if(frame.type == 1) {
                            d = -d;
                        }

                        for(int i = 0; i < len; i++) {
                            Frame.scratch[i] = frame.pixels[i + d & masky];
                        }

                        int[] tmp = frame.pixels;
                        frame.pixels = Frame.scratch;
                        Frame.scratch = tmp;
                    }

                    if(frame.type == 2 || frame.type == 4) {
                        if(Frame.scratch == null || Frame.scratch.length < frame.pixels.length) {
                            Frame.scratch = new int[frame.pixels.length];
                        }

                        lut = frame.pixels;
                        int width = lut.length == 128 * 32 ? 64 : 128;
                        int len = lut.length;
                        // Types 2 and 4 shift each row by amount * dt columns, wrapping inside the
                        // row with width - 1. Type 2 negates the shift.
                        int dx = amount * dt;
                        int maskx = width - 1;
                        if(frame.type == 2) {
                            dx = -dx;
                        }

                        for(int i = 0; i < len; i += width) {
                            for(int x = 0; x < width; x++) {
                                Frame.scratch[i + x] = frame.pixels[i + (x + dx & maskx)];
                            }
                        }

                        lut = frame.pixels;
                        frame.pixels = Frame.scratch;
                        Frame.scratch = lut;
                    }
                }

                frame.dirty = false;
            }
        }
    }

    public final void reset() {
        for(int f = 0; f < this.frames.length; f++) {
            Frame frame = this.frames[f];
            if(frame != null) {
                frame.pixels = null;
            }
        }

        this.cache = new NodeList2();
        this.budget = this.defaultBudget;
    }

    public final int colourOf(int frameIndex) {
        Frame frame = this.frames[frameIndex];
        return frame != null ? frame.delay : 0;
    }

    public final int getLoadedPercent() {
        // An empty frame array counts as fully loaded, while frames that list no sprites at all
        // count as 0. With 3 of 4 sprite files ready, the result is 75.
        if(this.frames.length == 0) {
            return 100;
        } else {
            int total = 0;
            int count = 0;

            for(int i = 0; i < this.frames.length; i++) {
                Frame frame = this.frames[i];
                if(frame != null && frame.frameIndices != null) {
                    total += frame.frameIndices.length;

                    for(int k = 0; k < frame.frameIndices.length; k++) {
                        int index = frame.frameIndices[k];
                        boolean fileReady;
                        // An archive with one group keeps every sprite as a file of group 0.
                        // Otherwise each sprite is its own group holding exactly one file, and any
                        // other layout throws.
                        if(this.archive.fileData.length == 1) {
                            fileReady = this.archive.isFileReady(0, index);
                        } else {
                            if(this.archive.fileData[index].length != 1) {
                                throw new RuntimeException();
                            }
                            fileReady = this.archive.isFileReady(index, 0);
                        }
                        if(fileReady) {
                            count++;
                        }
                    }
                }
            }

            if(total == 0) {
                return 0;
            } else {
                return count * 100 / total;
            }
        }
    }

    public final int[] decodeFrame(int index) {
        Frame frame = this.frames[index];
        if(frame != null) {
            // Already decoded: move it to the front of the cache and mark it for animation
            if(frame.pixels != null) {
                this.cache.addFirst(frame);
                frame.dirty = true;
                return frame.pixels;
            } else {
                double gamma = this.gamma;
                boolean ready = true;

                // Every sprite file must already be present. One missing file leaves pixels null
                // and returns null, so a later call tries again.
                for(int i = 0; i < frame.frameIndices.length; i++) {
                    int fileIndex = frame.frameIndices[i];
                    byte[] file;
                    if(this.archive.fileData.length == 1) {
                        file = this.archive.getFile(0, fileIndex);
                    } else {
                        if(this.archive.fileData[fileIndex].length != 1) {
                            throw new RuntimeException();
                        }
                        file = this.archive.getFile(fileIndex, 0);
                    }
                    if(file == null) {
                        ready = false;
                        break;
                    }
                }

                if(ready) {
                    int area = this.size * this.size;
                    frame.pixels = new int[area];

                    // Decode each sprite and draw it into the frame
                    for(int s = 0; s < frame.frameIndices.length; s++) {
                        int fileIndex = frame.frameIndices[s];
                        byte[] data = this.archive.getSingleFile(fileIndex);
                        SpriteRasteriser raster;
                        if(data == null) {
                            raster = null;
                        } else {
                            // loadTiles leaves its results in static tables, which are copied into
                            // the raster and then nulled.
                            TileDecoder.loadTiles(data);
                            raster = new SpriteRasteriser();
                            raster.sourceWidth = DecodeTables.originWidth;
                            raster.sourceHeight = TileSettings.baseSize;
                            raster.offsetX = DecodeTables.offsetsX[0];
                            raster.offsetY = DecodeTables.offsetsY[0];
                            raster.width = DecodeTables.widths[0];
                            raster.height = Tables.heights[0];
                            raster.palette = DecodeTables.palette;
                            raster.pixels = CharsetTable.pixelData[0];
                            DecodeTables.offsetsX = null;
                            DecodeTables.offsetsY = null;
                            DecodeTables.widths = null;
                            Tables.heights = null;
                            DecodeTables.palette = null;
                            CharsetTable.pixelData = null;
                        }

                        // A trimmed sprite is expanded to its full source size, each pixel placed
                        // at its offset, so the drawing below can treat offsets as 0.
                        if(raster.width != raster.sourceWidth || raster.height != raster.sourceHeight) {
                            byte[] expanded = new byte[raster.sourceWidth * raster.sourceHeight];
                            int p = 0;

                            for(int y = 0; y < raster.height; y++) {
                                for(int x = 0; x < raster.width; x++) {
                                    expanded[x + raster.offsetX + (y + raster.offsetY) * raster.sourceWidth] = raster.pixels[p++];
                                }
                            }

                            raster.pixels = expanded;
                            raster.width = raster.sourceWidth;
                            raster.height = raster.sourceHeight;
                            raster.offsetX = 0;
                            raster.offsetY = 0;
                        }

                        final byte[] bytes = raster.pixels;
                        int[] palette = raster.palette;
                        int color = frame.colors[s];
                        // When the top byte of the frame colour matches the constant, grey palette
                        // entries (red, green and blue equal) are scaled by the colour. Level 128
                        // with colour bits FF8040 becomes 7F4020.
                        if((~0xffffff & color) == 50331648) {
                            // Tint grey palette entries with the frame colour
                            int redBlue = color & 0xff00ff;
                            int green = color >> 8 & 255;

                            for(int i2 = 0; i2 < palette.length; i2++) {
                                int i = palette[i2];
                                if((i & 0xffff) == i >> 8) {
                                    int masked = i & 255;
                                    palette[i2] = masked * green & '\uff00' | redBlue * masked >> 8 & 0xff00ff;
                                }
                            }
                        }

                        // Gamma is applied after tinting, to every palette entry.
                        for(int i = 0; i < palette.length; i++) {
                            palette[i] = RenderUtil.gammaCorrect(palette[i], gamma);
                        }

                        // Only sprites with offset 0 are drawn, and each covers the whole frame,
                        // so a later such sprite replaces an earlier one. The first sprite always
                        // counts as offset 0.
                        final int offset = s == 0 ? 0 : frame.offsets1[s - 1];
                        if(offset == 0) {
                            if(this.size == raster.width) {
                                for(int p = 0; p < area; p++) {
                                    frame.pixels[p] = palette[bytes[p] & 255];
                                }
                            } else if(raster.width == 64 && this.size == 128) {
                                int p = 0;

                                for(int y = 0; y < this.size; y++) {
                                    for(int x = 0; x < this.size; x++) {
                                        frame.pixels[p++] = palette[bytes[(y >> 1 << 6) + (x >> 1)] & 255];
                                    }
                                }
                            } else {
                                // The only other pairing allowed is a 128-wide sprite on a 64
                                // frame, sampled at every second pixel and row; any other pairing
                                // throws.
                                if(raster.width != 128 || this.size != 64) {
                                    throw new RuntimeException();
                                }

                                int p = 0;

                                for(int y = 0; y < this.size; y++) {
                                    for(int x = 0; x < this.size; x++) {
                                        frame.pixels[p++] = palette[bytes[(x << 1) + (y << 8)] & 255];
                                    }
                                }
                            }
                        }
                    }

                }

                if(ready) {
                    // Make room for the new frame by evicting the one at the end of the list
                    if(this.budget == 0) {
                        LinkedNode sentinel = this.cache.sentinel;
                        LinkedNode last = sentinel.prev;
                        if(last == sentinel) {
                            last = null;
                        } else {
                            last.unlink();
                        }
                        ((Frame) last).pixels = null;
                    } else {
                        this.budget--;
                    }
                    // Add the new frame to the front of the list and mark it for animation
                    this.cache.addFirst(frame);
                    frame.dirty = true;
                    return frame.pixels;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }
}
