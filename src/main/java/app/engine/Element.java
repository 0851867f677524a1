/*
 * Holds the properties of one interface element and turns them into drawable resources: sprites
 * (loadImage, loadFromUrl, applyTransforms), fonts (loadPalette), lit models (buildDrawable) and
 * per-row masks (buildMask). Each is stored in a LevelLoader cache under a key built from the
 * element's fields. The static loadFailed flag is cleared at the start of loadImage, loadPalette
 * and buildDrawable and set when the underlying loader yields nothing, so callers read it right
 * after the call. Kind-11 elements also fill a template from a ClickZone's params, hit-test
 * fractional bounds, and drive a TextEditor reached through cacheFactory. For that editor, update
 * attaches a font and applyText pushes queued text. readTriggers and readHandler decode
 * count-prefixed lists from a Reader.
 */
package app.engine;

import app.platform.ClientState;
import client.cache.CacheServiceFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import runtime.ops.OpcodeTask;

/**
 * Flat property holder shared by all element kinds. Kind 11 uses eventQueue and strAttrs, and
 * loaders share caches through LevelLoader.
 */
public final class Element extends LinkedNode {

    /**
     * Cleared on entry to loadImage, loadPalette and buildDrawable, and set when a needed file or
     * model is unavailable. Since a missing resource and an element with nothing to show (id -1)
     * both return null, callers read this flag to tell them apart.
     */
    public static boolean loadFailed;
    public int kind = 0;
    public boolean dirty = false;
    public int lastFrame = -1;
    public int currentFrame = -1;
    public int buttonType = 0;
    public int contentType = 0;
    public int scaleX = 0;
    public int scaleY = 0;
    public int rotation = 0;
    public int alpha = 0;
    public int opacity = 0;
    public int width = 0;
    public int height = 0;
    public int originX = 0;
    public int originY = 0;
    public int paddingLeft = 0;
    /**
     * hitTest scales the horizontal bound fractions by this value.
     */
    public int paddingTop = 0;
    /**
     * hitTest scales the vertical bound fractions by this value.
     */
    public int paddingRight = 0;
    public int mode = -1;
    public boolean hidden = false;
    public int anchorX = 0;
    public int anchorY = 0;
    public int tilesWide = 0;
    public int tilesHigh = 0;
    public int color = 0;
    public int activeColor = 0;
    public int hoverColor = 0;
    public int activeHoverColor = 0;
    public boolean filled = false;
    public FillStyle fillStyle = FillStyle.SOLID;
    public int transparency = 0;
    public int shadowRadius = 0;
    public int lineWidth = 1;
    public boolean selected = false;
    /**
     * Sprite index used by loadImage and buildMask; -1 means no sprite.
     */
    public int spriteId = -1;
    /**
     * Sprite index used when useAltImage is requested; buildMask falls back to spriteId when this
     * is -1.
     */
    public int altSpriteId = -1;
    public int spriteAngle = 0;
    public boolean enabled = false;
    /**
     * Padding and outline passes added by applyTransforms. It is also part of every sprite and
     * mask cache key, so each width is cached separately.
     */
    public int outlineWidth = 0;
    /**
     * Nonzero values are passed to Pixmap.drawShadow; stored from bit 40 up in the cache keys.
     */
    public int tint = 0;
    public boolean mirrorX = false;
    public boolean mirrorY = false;
    /**
     * Model source for buildDrawable: 0 none, 1 model file, 2 and 6 definitions, 3 player
     * appearance, 4 item.
     */
    public int modelType = 1;
    public int modelId = -1;
    /**
     * Model used with mode 1 when buildDrawable is called with hovered set.
     */
    public int altModelId = -1;
    public int animationId = -1;
    public int altAnimationId = -1;
    public int modelOffsetX = 0;
    public int modelOffsetY = 0;
    public int modelAngleX = 0;
    public int modelAngleY = 0;
    public int modelAngleZ = 0;
    public int modelZoom = 100;
    /** Kind 6, first layout: the model height override the record carries when rotation is set. */
    public int modelHeightOverride;
    public PlayerAppearance appearance;
    /**
     * For kind 11, this supplies the template, params and bounds read by formatText, getIdValues,
     * getIndexById and hitTest.
     */
    public ClickZone eventQueue;
    public HashMap intAttrs;
    public int spacing = 0;
    public int indent = 0;
    public boolean wrapText = false;
    public boolean bold = false;
    public int maxLines = 2;
    /**
     * Font id read by loadPalette and checked by update; -1 means no font.
     */
    public int imageId = -1;
    /**
     * Markup queued for TextEditor.setText; applyText consumes it and resets it to "".
     */
    public String richText = "";
    /**
     * Markup queued to replace the editor's shadow document; applyText consumes it and resets it
     * to "".
     */
    public String pendingText = "";
    public int lineHeight = 0;
    public int align = 0;
    public int rotationMode = 0;
    public boolean textShadowed = false;
    /**
     * isActiveState treats 2 as active, which hitTest requires.
     */
    public int targetId = -1;
    public int zOrder = 0;
    public boolean animated = false;
    public String tooltip = "";
    public Element overlayElement = null;
    public int styleIndex = 0;
    public int styleCount = 0;
    public boolean trimmed = false;
    public String fontName = "";
    public boolean modified = false;
    public int textureId = -1;
    public String hintText = "";
    public String buttonText = "Ok";
    public int selectedIndex = -1;
    public int itemQuantity = 0;
    /**
     * How a kind-5 element showing an item (selectedIndex) draws the stack count: 0 never, 1
     * always, 2 only for a stackable item (ViewUtils.buildItemSprite). Nothing sets it yet, so it
     * stays 0.
     */
    public int itemQuantityMode;
    public int scrollY = 0;
    public int gridSize = 0;
    public boolean visibleFlag = false;
    public boolean checked = false;
    public int pressedIndex = -1;
    public int offsetLeft = 0;
    public int offsetTop = 0;
    public int offsetRight = 0;
    public int lineIndex = -1;
    public int columnIndex = -1;
    public boolean focused = false;
    public boolean pressed = false;
    public boolean hovered = false;
    /**
     * Maps a name to an Integer, looked up by getIndexById.
     */
    public HashMap strAttrs;
    /** Legacy layout: the sibling (file id in the same group) that takes the hover, or -1. */
    public int hoverSiblingId = -1;
    /** The element's name from the interface map source, when it has one (LevelLoader.nameIndex). */
    public String caption;
    /**
     * The click mask read through ItemTable.getDepth: bits 11 to 16 give the use-on targets,
     * bits 17 to 19 how many parents up Buffers.walkParents goes, and the legacy layout sets
     * 0x400000 for button types 1, 4 and 5 and bit 0 for type 6.
     */
    public int clickMask;
    /** The bounds slot the element was last drawn into, and the cycle it was drawn in. */
    public int boundsIndex = -1;
    public int lastDrawCycle = -1;
    /** The cycle of the element's last per-frame event pass. */
    public int lastCycle;
    /** How far the var, inv and stat change histories have been checked for this element. */
    public int lastSeq;
    public int secondaryLastSeq;
    public int tertiaryLastSeq;
    /**
     * Source of the TextEditor, span helper and ClientState returned by the getters; when null
     * they return null and update does nothing.
     */
    public CacheServiceFactory cacheFactory;
    /**
     * Key codes per slot, stored by setKeySlot.
     */
    public byte[][] rawChunks;
    /**
     * Modifier masks per slot, parallel to rawChunks.
     */
    public byte[][] rawPages;
    public int[] offsets;
    public int[] lengths;
    public String[] fileNames;
    public int[] flags;
    public Element[] subElements;
    public String content;
    public Object[] layers;
    public Object[] masks;
    /**
     * When set, loadImage first tries the image downloaded from this URL before falling back to
     * the sprite index.
     */
    public String cacheUrl;
    public Object[] tiles;
    public Object[] brushes;
    public Object[] effects;
    public Object[] cycleHandlersE;
    public Object[] paths;
    public Object[] overlays;
    public Object[] borders;
    public Object[] shadows;
    public Object[] highlights;
    public Object[] palettes;
    public Object[] glyphs;
    public Object[] bitmaps;
    public int[] indexOrder;
    public int[] widths;
    public int[] heights;
    public Object[] rows;
    public Object[] cols;
    public Object[] groups;
    public Object[] props;
    public Object[] cycleHandlersA;
    public Object[] cycleHandlersB;
    public Object[] releasedKeyHandlers;
    public Object[] labels;
    public Object[] sprites;
    public Object[] triggerHandler;
    public Object[] cycleHandlersC;
    public Object[] cycleHandlersD;
    public Object[] typedKeyHandlers;
    public Object[] pressedKeyHandlers;
    public Object[] cycleHandlersF;
    public Object[] cycleHandlersG;
    public Object[] poses;
    public Object[] cycleHandlersH;
    public Object[] values;
    public Object[] steps;
    public int[][] matrix;
    public int[] xs;
    public int[] ys;

    /**
     * Reads an unsigned-byte count and then that many 4-byte ints, so at most 255 entries. A count
     * of 0 yields null rather than an empty array, so callers must check for null.
     */
    public static int[] readTriggers(Reader buf) {
        int len = buf.readUnsignedByte();
        if (len == 0) {
            return null;
        }
        int[] arr = new int[len];
        for (int i = 0; i < len; i++) {
            arr[i] = buf.readInt();
        }
        return arr;
    }

    /**
     * The URL image wins when cacheUrl is set and it has arrived; otherwise this falls back to
     * altSpriteId or spriteId. With a null fileQueue, loadFromUrl returns null, so no download is
     * started and only an already cached patched copy can come from the URL path.
     */
    public final Pixmap loadImage(LevelLoader levelLoader, boolean useAltImage, RequestQueue fileQueue) {
        loadFailed = false;
        if (this.cacheUrl != null) {
            Pixmap patched;
            // With no mirror, outline or tint, the downloaded image is returned as is, and no
            // patched copy is made or cached.
            if (!this.mirrorX && !this.mirrorY && this.outlineWidth == 0 && this.tint == 0) {
                patched = this.loadFromUrl(levelLoader, fileQueue);
            } else {
                // The key appends the four transform values as decimal text, e.g. url + "1" + "0"
                // + "2" + "0" for mirrorX with outline 2 and no tint.
                String s = this.cacheUrl + (this.mirrorX ? 1 : 0) + (this.mirrorY ? 1 : 0) + this.outlineWidth + this.tint;
                patched = (Pixmap) levelLoader.patchedImageCache.get(s);
                if (patched == null) {
                    patched = this.loadFromUrl(levelLoader, fileQueue);
                    if (patched != null) {
                        // Transforms run on a fresh copy so the decoded image held in queueA stays
                        // untransformed for other elements sharing the URL.
                        Pixmap res = new Pixmap(patched.width, patched.height);
                        res.maxWidth = patched.maxWidth;
                        res.maxHeight = patched.maxHeight;
                        res.offsetX = patched.offsetX;
                        res.offsetY = patched.offsetY;
                        int length = patched.pixels.length;
                        for (int i = 0; i < length; i++) {
                            res.pixels[i] = patched.pixels[i];
                        }
                        this.applyTransforms(res);
                        patched = res;
                        // Only a finished copy is cached; while the download is pending nothing is
                        // stored, and the next call tries again.
                        levelLoader.patchedImageCache.put(s, patched);
                    }
                }
            }
            if (patched != null) {
                return patched;
            }
        }
        int index;
        if (useAltImage) {
            index = this.altSpriteId;
        } else {
            index = this.spriteId;
        }
        if (index == -1) {
            return null;
        }
        // Key packs tint, mirror flags and outline width above the image index
        long key = ((long) this.tint << 40) + ((this.mirrorY ? 1L : 0L) << 39) + ((this.mirrorX ? 1L : 0L) << 38) + ((long) this.outlineWidth << 36) + index;
        Pixmap pix = (Pixmap) levelLoader.bigCache.get(key);
        if (pix != null) {
            return pix;
        }
        // On a cache miss, the sprite is decoded from soundSource; null marks it unavailable and
        // raises loadFailed.
        pix = FriendList.loadTable(index, levelLoader.soundSource);
        if (pix == null) {
            loadFailed = true;
            return null;
        } else {
            this.applyTransforms(pix);
            // bigCache.put takes the value first and the key second, unlike patchedImageCache.put.
            levelLoader.bigCache.put(pix, key);
            return pix;
        }
    }

    /**
     * Returns the decoded image for cacheUrl, or null while the request is in flight or after it
     * failed. The first call per URL creates a ViewState in queueA and submits the request; later
     * calls poll that same entry, so elements sharing a URL share one download. A malformed URL
     * leaves canvasHandle null, so that entry never decodes.
     */
    public final Pixmap loadFromUrl(LevelLoader levelLoader, RequestQueue fileQueue) {
        if (this.cacheUrl != null && fileQueue != null) {
            ViewState state = (ViewState) levelLoader.queueA.get(this.cacheUrl);
            if (state == null) {
                state = new ViewState();
                try {
                    state.canvasHandle = fileQueue.submit(new URL(this.cacheUrl));
                } catch (MalformedURLException ex) {
                    state.canvasHandle = null;
                }
                levelLoader.queueA.put(this.cacheUrl, state);
            }
            // Decode once the request has finished, then drop the request
            if (state.layoutHandle == null && state.canvasHandle != null && state.canvasHandle.status != -1) {
                // Any status other than -1 counts as finished. A finished request with no data
                // leaves layoutHandle null, and since canvasHandle is then cleared, that URL keeps
                // returning null.
                if (state.canvasHandle.data != null) {
                    state.layoutHandle = ImageDecoder.decode(state.canvasHandle.data);
                }
                state.canvasHandle = null;
            }
            return state.layoutHandle;
        } else {
            return null;
        }
    }

    /**
     * Changes the pixmap in place, in this order: mirrorX, mirrorY, outline padding, outlines,
     * tint. The padding reads offsets already reflected by the flips, and outlines are drawn after
     * padding so the added border has room for them.
     */
    public final void applyTransforms(Pixmap pixmap) {
        int x;
        int y;
        // mirrorX copies rows bottom-first, flipping pixels top to bottom, and reflects offsetY
        // within maxHeight. For example, maxHeight 32, height 20 and offsetY 2 give a new offsetY
        // of 32 - 20 - 2 = 10.
        if (this.mirrorX) {
            int[] flipped = new int[pixmap.width * pixmap.height];
            int i = 0;
            for (y = pixmap.height - 1; y >= 0; y--) {
                for (x = 0; x < pixmap.width; x++) {
                    flipped[i++] = pixmap.pixels[pixmap.width * y + x];
                }
            }
            pixmap.pixels = flipped;
            pixmap.offsetY = pixmap.maxHeight - pixmap.height - pixmap.offsetY;
        }
        // mirrorY reverses each row, flipping left to right, and reflects offsetX within maxWidth
        // the same way.
        if (this.mirrorY) {
            int[] flipped = new int[pixmap.width * pixmap.height];
            int i = 0;
            for (y = 0; y < pixmap.height; y++) {
                for (x = pixmap.width - 1; x >= 0; x--) {
                    flipped[i++] = pixmap.pixels[pixmap.width * y + x];
                }
            }
            pixmap.pixels = flipped;
            pixmap.offsetX = pixmap.maxWidth - pixmap.width - pixmap.offsetX;
        }
        // Padding is added only when the trimmed image is smaller than its full canvas. Each side
        // grows by at most outlineWidth and never past the canvas edge. With outline 1, offsetX 0,
        // width 10 and maxWidth 12, the result is leftPad 0 and rightPad 1.
        if (this.outlineWidth > 0 && (pixmap.width != pixmap.maxWidth || pixmap.height != pixmap.maxHeight)) {
            y = this.outlineWidth;
            int leftPad;
            if (y > pixmap.offsetX) {
                leftPad = pixmap.offsetX;
            } else {
                leftPad = y;
            }
            int rightPad;
            if (this.outlineWidth + pixmap.offsetX + pixmap.width > pixmap.maxWidth) {
                rightPad = pixmap.maxWidth - pixmap.offsetX - pixmap.width;
            } else {
                rightPad = this.outlineWidth;
            }
            y = this.outlineWidth;
            int topPad;
            if (y > pixmap.offsetY) {
                topPad = pixmap.offsetY;
            } else {
                topPad = y;
            }
            int bottomPad;
            if (this.outlineWidth + pixmap.offsetY + pixmap.height > pixmap.maxHeight) {
                bottomPad = pixmap.maxHeight - pixmap.offsetY - pixmap.height;
            } else {
                bottomPad = this.outlineWidth;
            }
            x = rightPad + leftPad + pixmap.width;
            y = bottomPad + topPad + pixmap.height;
            // Old pixels are copied shifted by leftPad and topPad into the larger buffer, leaving
            // a zero border. The offsets then move back by the same amounts, so the image keeps
            // its place on the canvas.
            int[] resized = new int[x * y];
            for (int row = 0; row < pixmap.height; row++) {
                for (int col = 0; col < pixmap.width; col++) {
                    resized[x * (row + topPad) + col + leftPad] = pixmap.pixels[pixmap.width * row + col];
                }
            }
            pixmap.pixels = resized;
            pixmap.width = x;
            pixmap.height = y;
            pixmap.offsetX -= leftPad;
            pixmap.offsetY -= topPad;
        }
        // Outline width 1 draws one outline pass with the value 1; width 2 or more adds a second
        // pass with 0xFFFFFF.
        if (this.outlineWidth >= 1) {
            pixmap.drawOutline(1);
        }
        if (this.outlineWidth >= 2) {
            pixmap.drawOutline(16777215);
        }
        if (this.tint != 0) {
            pixmap.drawShadow(this.tint);
        }
    }

    /**
     * Returns the font for imageId from smallCache, or decodes it. First the file is read from
     * soundSource and handed to TileDecoder.loadTiles, then the same id is read from textSource
     * and decoded. If the first file is missing, nothing is decoded and loadFailed is set. An
     * imageId of -1 returns null without setting loadFailed.
     */
    public final Font loadPalette(LevelLoader levelLoader) {
        loadFailed = false;
        if (this.imageId == -1) {
            return null;
        }
        Font fnt = (Font) levelLoader.smallCache.get(this.imageId);
        if (fnt != null) {
            return fnt;
        }
        byte[] rawData = levelLoader.soundSource.loadFile(this.imageId, 0, null);
        if (rawData != null) {
            TileDecoder.loadTiles(rawData);
            byte[] fontData = levelLoader.textSource.loadFile(this.imageId, 0, null);
            fnt = MapRegion.decodeTexture(fontData);
        }
        if (fnt != null) {
            levelLoader.smallCache.put(fnt, (long) this.imageId);
        } else {
            loadFailed = true;
        }
        return fnt;
    }

    /**
     * Builds, lights and caches the model, then poses a copy with an animation frame. hovered
     * forces mode 1 with altModelId. Mode 0 returns null without setting loadFailed; any mode the
     * switch does not build, or a missing file, leaves mask null and sets loadFailed.
     */
    public final AnimatedModel buildDrawable(LevelLoader levelLoader, PathState pathState, int loopCount, boolean hovered, PlayerAppearance appearance, ModelDefinition npcType, PersistentStore ds) {
        loadFailed = false;
        int modelId;
        int mode;
        if (hovered) {
            mode = 1;
            modelId = this.altModelId;
        } else {
            mode = this.modelType;
            modelId = this.modelId;
        }
        // Mode 6 takes its model id from npcType.cacheKey, so it returns null when npcType is
        // absent.
        if (mode == 6) {
            if (npcType == null) {
                return null;
            }
            modelId = npcType.cacheKey;
        }
        if (mode == 0) {
            return null;
        }
        if (mode == 1 && modelId == -1) {
            return null;
        }
        // A dirty ds switches mode 6 to mode 3, so the model is built from appearance instead.
        if (ds != null && ds.dirty && mode == 6) {
            mode = 3;
        }
        // For example, mode 1 and modelId 500 give 65536 + 500 = 66036; when ds is given, its
        // lastSaved shifted by 20 is ORed in.
        long cacheKey = (mode << 16) + modelId;
        if (ds != null) {
            cacheKey |= ds.lastSaved << 20;
        }
        AnimatedModel drawable = (AnimatedModel) levelLoader.mediumCache.get(cacheKey);
        if (drawable == null) {
            Mask mask = null;
            // Lighting defaults passed to light; mode 4 adds the item's tintB and tintA to them.
            int contrast = 64;
            int ambient = 768;
            switch (mode) {
                case 1:
                    mask = Mask.load(modelId, levelLoader.imageSource);
                    break;
                case 2:
                    mask = Alignment.loadDefinition(modelId).getModel(null);
                    break;
                case 3:
                    // Without an appearance, mask stays null and the call fails with loadFailed
                    // set.
                    if (appearance == null) {
                        break;
                    }
                    // A set overrideId replaces the whole outfit with one definition's model.
                    if (appearance.overrideId != -1) {
                        mask = Alignment.loadDefinition(appearance.overrideId).getModel(null);
                        break;
                    }
                    // Only build once every part's model file is available
                    boolean missingColors = false;
                    // Slot values 256 to 511 are kit ids plus 256, values of 512 and up are item
                    // ids plus 512, and lower values add nothing. This first pass only checks file
                    // readiness, so a partly loaded outfit is never built or cached. A missing
                    // file breaks out with mask null, setting loadFailed so the caller retries
                    // later.
                    for (int slot = 0; slot < 12; slot++) {
                        int equipId = appearance.colorsB[slot];
                        if (equipId >= 256 && equipId < 512) {
                            ModelData def = OpcodeTask.getKitDefinition(equipId - 256);
                            boolean ready = true;
                            for (int i = 0; i < 5; i++) {
                                int bodyPart = def.headModels[i];
                                if (bodyPart != -1 && !ModelData.fallbackLoader.isFileReady(bodyPart, 0)) {
                                    ready = false;
                                }
                            }
                            if (!ready) {
                                missingColors = true;
                            }
                        }
                        if (equipId >= 512) {
                            ItemType type = DefinitionLoader.decode(equipId - 512);
                            int firstModel = type.maleHead;
                            int secondModel = type.maleHead2;
                            if (appearance.gender == 1) {
                                firstModel = type.femaleHead;
                                secondModel = type.femaleHead2;
                            }
                            boolean ready;
                            if (firstModel == -1) {
                                ready = true;
                            } else {
                                ready = ItemType.modelArchive.isFileReady(firstModel, 0);
                                if (secondModel != -1 && !ItemType.modelArchive.isFileReady(secondModel, 0)) {
                                    ready = false;
                                }
                            }
                            if (!ready) {
                                missingColors = true;
                            }
                        }
                    }

                    if (missingColors) {
                        break;
                    }
                    // The second pass merges up to five kit models per slot into one Mask and
                    // applies the kit's recolours and retextures. Items contribute one or two
                    // models chosen by gender, with 1 picking the female pair. Slots without a
                    // model add nothing, so partCount can be below 12.
                    Mask[] parts = new Mask[12];
                    int partCount = 0;
                    for (int slot = 0; slot < 12; slot++) {
                        int equipId = appearance.colorsB[slot];
                        if (equipId >= 256 && equipId < 512) {
                            ModelData def = OpcodeTask.getKitDefinition(equipId - 256);
                            Mask[] nested = new Mask[5];
                            int m = 0;
                            for (int i = 0; i < 5; i++) {
                                int bodyPart = def.headModels[i];
                                if (bodyPart != -1) {
                                    nested[m++] = Mask.load(bodyPart, ModelData.fallbackLoader);
                                }
                            }
                            Mask part = new Mask(nested, m);
                            if (def.recolorFrom != null) {
                                for (m = 0; m < def.recolorFrom.length; m++) {
                                    part.recolor(def.recolorFrom[m], def.recolorTo[m]);
                                }
                            }
                            if (def.retextureFrom != null) {
                                for (m = 0; m < def.retextureFrom.length; m++) {
                                    part.retexture(def.retextureFrom[m], def.retextureTo[m]);
                                }
                            }
                            parts[partCount++] = part;
                        }
                        if (equipId >= 512) {
                            ItemType type = DefinitionLoader.decode(equipId - 512);
                            int firstModel = type.maleHead;
                            int secondModel = type.maleHead2;
                            if (appearance.gender == 1) {
                                firstModel = type.femaleHead;
                                secondModel = type.femaleHead2;
                            }
                            Mask part;
                            if (firstModel == -1) {
                                part = null;
                            } else {
                                part = Mask.load(firstModel, ItemType.modelArchive);
                                if (secondModel != -1) {
                                    part = new Mask(new Mask[]{
                                        part, Mask.load(secondModel, ItemType.modelArchive)
                                    }, 2);
                                }
                                if (type.modelColorsFrom != null) {
                                    for (int i = 0; i < type.modelColorsFrom.length; i++) {
                                        part.recolor(type.modelColorsFrom[i], type.modelColorsTo[i]);
                                    }
                                }
                                if (type.textureFrom != null) {
                                    for (int i = 0; i < type.textureFrom.length; i++) {
                                        part.retexture(type.textureFrom[i], type.textureTo[i]);
                                    }
                                }
                            }
                            if (part != null) {
                                parts[partCount++] = part;
                            }
                        }
                    }

                    mask = new Mask(parts, partCount);
                    // For each of five colour slots, wearIndices picks a colour from two tables.
                    // An index past the end of a table skips that recolour instead of failing.
                    for (int i = 0; i < 5; i++) {
                        int colorIndex = appearance.wearIndices[i];
                        short[] colors = MoveMode.lookupTable[i];
                        if (colorIndex < colors.length) {
                            mask.recolor(Opcode.shortBuffer[i], colors[colorIndex]);
                        }
                        colorIndex = appearance.wearIndices[i];
                        colors = PlayerAppearance.recolorTable[i];
                        if (colorIndex < colors.length) {
                            mask.recolor(DecodeTables.recolorSourcesB[i], colors[colorIndex]);
                        }
                    }
                    break;
                case 4:
                    ItemType type = DefinitionLoader.decode(modelId);
                    mask = type.loadModel(10);
                    contrast += type.tintB;
                    ambient += type.tintA;
                    break;
                case 6:
                    mask = Alignment.loadDefinition(modelId).buildModel(ds);
                    break;
            }
            if (mask == null) {
                loadFailed = true;
                return null;
            }
            // The light direction is fixed at (-50, -10, -50), and the lit result is what gets
            // cached.
            drawable = mask.light(contrast, ambient, -50, -10, -50);
            levelLoader.mediumCache.put(drawable, cacheKey);
        }
        // Animation is applied to a copy so the cached model stays unposed. If pathState has an
        // entity, applyTo does the work; otherwise codes[loopCount] packs the frame set in the
        // upper 16 bits and the frame in the lower 16, e.g. 0x00030005 is set 3, frame 5.
        if (pathState != null) {
            if (!pathState.hasEntity()) {
                int animId = pathState.codes[loopCount];
                FrameSetLoader ids = FrameSetLoader.load(animId >> 16);
                int fileId = animId & 65535;
                if (ids != null) {
                    int[] altAnims = pathState.altCodes;
                    FrameSetLoader anim2Ids = null;
                    int altFileId = 0;
                    if (altAnims != null && loopCount < altAnims.length) {
                        int altAnimId = altAnims[loopCount];
                        anim2Ids = FrameSetLoader.load(altAnimId >> 16);
                        altFileId = altAnimId & 65535;
                    }

                    // A second frame is layered only when the alt set is loaded and its frame is
                    // not 65535. copy gets true only when neither frame reports transparency.
                    if (anim2Ids != null && altFileId != 65535) {
                        drawable = drawable.copy(!ids.isTransparent(fileId) & !anim2Ids.isTransparent(altFileId));
                        drawable.applyFrame(ids, fileId);
                        drawable.applyFrame(anim2Ids, altFileId);
                    } else {
                        drawable = drawable.copy(!ids.isTransparent(fileId));
                        drawable.applyFrame(ids, fileId);
                    }
                } else {
                    // When the frame set is not loaded, a plain copy(true) is returned unposed.
                    drawable = drawable.copy(true);
                }
            } else {
                drawable = pathState.applyTo(drawable, loopCount);
            }
        }
        return drawable;
    }

    /**
     * Builds a per-row span mask over the sprite's full canvas and caches it in tinyCache, using
     * the same key layout as loadImage's bigCache. loadImage is called with a null fileQueue, so
     * no download is started here.
     */
    public final Zone buildMask(LevelLoader levelLoader, boolean useAltImage) {
        int index = this.altSpriteId;
        if (index == -1) {
            useAltImage = false;
        }
        if (!useAltImage) {
            index = this.spriteId;
        }
        if (index == -1) {
            return null;
        }
        long key = ((this.mirrorY ? 1L : 0L) << 39) + ((this.mirrorX ? 1L : 0L) << 38) + index + ((long) this.outlineWidth << 36) + ((long) this.tint << 40);
        Zone mask = (Zone) levelLoader.tinyCache.get(key);
        if (mask != null) {
            return mask;
        }
        Pixmap pixmap = this.loadImage(levelLoader, useAltImage, null);
        if (pixmap == null) {
            return null;
        }
        // Trimmed pixels are placed at their offsets in a maxWidth by maxHeight canvas, with
        // everything else 0.
        int[] argb = new int[pixmap.maxHeight * pixmap.maxWidth];
        for (int y = 0; y < pixmap.height; y++) {
            for (int x = 0; x < pixmap.width; x++) {
                argb[x + pixmap.offsetX + pixmap.maxWidth * (y + pixmap.offsetY)] = pixmap.pixels[pixmap.width * y + x];
            }
        }
        int[] alphaLeft = new int[pixmap.maxHeight];
        int[] alphaCount = new int[pixmap.maxHeight];
        // For each row, aLeft is the first zero pixel and aRight the last, and the stored count
        // spans them inclusively. With width 8 and zeros only at 2 to 5, aLeft is 2 and the count
        // is 4. A row with no zero pixels gets aLeft 0 and count maxWidth.
        for (int y = 0; y < pixmap.maxHeight; y++) {
            int aLeft;
            for (aLeft = 0; aLeft < pixmap.maxWidth; aLeft++) {
                if (argb[y * pixmap.maxWidth + aLeft] == 0) {
                    break;
                }
            }
            if (aLeft >= pixmap.maxWidth) {
                aLeft = 0;
            }
            int aRight;
            for (aRight = pixmap.maxWidth - 1; aRight >= aLeft; aRight--) {
                if (argb[aRight + y * pixmap.maxWidth] == 0) {
                    break;
                }
            }
            if (aRight < aLeft) {
                aRight = pixmap.maxWidth;
            } else {
                aRight++;
            }
            alphaLeft[y] = aLeft;
            alphaCount[y] = aRight - aLeft;
        }
        mask = new Zone(pixmap.maxWidth, pixmap.maxHeight, alphaCount, alphaLeft);
        levelLoader.tinyCache.put(mask, key);
        return mask;
    }

    /**
     * Returns 1 when strAttrs has at least one entry, otherwise 0, as an int rather than a
     * boolean.
     */
    public final int hasNamedEntries() {
        return this.strAttrs != null && this.strAttrs.size() > 0 ? 1 : 0;
    }

    public final boolean isActiveState() {
        return this.targetId == 2;
    }

    /**
     * Fills template placeholders for a kind-11 element with an eventQueue. %S upper-cases the
     * name, so a job named score matches %SCORE%. If execute() returns 0, the number from
     * getPriority is substituted; otherwise getDescription is. The placeholder is matched as a
     * regular expression by replaceAll.
     */
    public final String formatText() {
        if (this.kind == 11 && this.eventQueue != null) {
            ClickZone zone = this.eventQueue;
            String s = zone.template;
            Iterator it = zone.params.iterator();
            while (it.hasNext()) {
                Job job = (Job) it.next();
                // Placeholders look like %NAME%
                String expr = String.format("%%%S%%", job.name);
                if (job.execute() == 0) {
                    s = s.replaceAll(expr, Integer.toString(job.getPriority()));
                } else {
                    s = s.replaceAll(expr, job.getDescription());
                }
            }
            return s;
        } else {
            return null;
        }
    }

    /**
     * Collects getPriority from every param except user_id into a three-slot array. Any such job
     * whose execute() is nonzero, or a fourth id, makes the whole result null. With fewer than
     * three ids, the trailing slots stay 0.
     */
    public final int[] getIdValues() {
        if (this.kind == 11 && this.eventQueue != null) {
            ClickZone zone = this.eventQueue;
            int[] ids = new int[3];
            int index = 0;
            Iterator it = zone.params.iterator();
            while (it.hasNext()) {
                Job job = (Job) it.next();
                if (!job.name.equals("user_id")) {
                    if (job.execute() != 0) {
                        return null;
                    }
                    if (index >= 3) {
                        return null;
                    }
                    ids[index++] = job.getPriority();
                }
            }
            return ids;
        } else {
            return null;
        }
    }

    /**
     * update depends on this; a null result makes it return false at once.
     */
    public final TextEditor getDataState() {
        return this.cacheFactory != null ? (TextEditor) this.cacheFactory.contextHolder : null;
    }

    /**
     * Looks up eventQueue.template as a key in strAttrs. Returns -1 when the element is not kind
     * 11, has no eventQueue, has an empty map, or the key is absent.
     */
    public final int getIndexById() {
        int index = -1;
        if (this.kind == 11 && this.eventQueue != null) {
            if (this.strAttrs == null || this.strAttrs.isEmpty()) {
                return -1;
            }
            String idName = this.eventQueue.template;
            // strAttrs values must be Integer for this unboxing cast.
            if (idName != null && this.strAttrs.containsKey(idName)) {
                index = (Integer) this.strAttrs.get(idName);
            }
        }
        return index;
    }

    /**
     * Casts cacheFactory.clientProvider; null when there is no factory.
     */
    public final androidx.emoji2.text.m_2 getSpanHelper() {
        return this.cacheFactory != null ? (androidx.emoji2.text.m_2) this.cacheFactory.clientProvider : null;
    }

    /**
     * Strips markup from richText and pendingText. The plain richText goes to edit.setText, whose
     * result decides modified. The plain pendingText replaces all glyphs of shadowDocument and
     * always counts as modified. Each consumed field is reset to "" so it is applied only once.
     */
    public final boolean applyText(TextEditor edit) {
        boolean modified = false;
        int i;
        if (this.richText != null && !this.richText.isEmpty()) {
            // Strip tags, keeping <lt>, <gt> and <br> as characters
            String text = this.richText;
            StringBuilder sb = new StringBuilder(text.length());
            int start = -1;
            int offset = 0;
            // Text before each '<' is copied, and the tag up to '>' is dropped except lt, gt and
            // br. For example, "A<br>B<lt>" becomes "A\nB<". A '>' with no open tag stays as text.
            for (i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '<') {
                    sb.append(text.substring(offset, i));
                    start = i;
                } else if (c == '>' && start != -1) {
                    String lt = text.substring(start + 1, i);
                    offset = i + 1;
                    if (lt.equals("lt")) {
                        sb.append("<");
                    } else if (lt.equals("gt")) {
                        sb.append(">");
                    } else if (lt.equals("br")) {
                        sb.append("\n");
                    }
                    start = -1;
                }
            }
            if (offset < text.length()) {
                sb.append(text.substring(offset, text.length()));
            }
            modified = edit.setText(sb.toString());
            this.richText = "";
        }
        if (this.pendingText != null && !this.pendingText.isEmpty()) {
            String input = this.pendingText;
            StringBuilder processed = new StringBuilder(input.length());
            int start = -1;
            int offset = 0;
            for (i = 0; i < input.length(); i++) {
                char c = input.charAt(i);
                if (c == '<') {
                    processed.append(input.substring(offset, i));
                    start = i;
                } else if (c == '>' && start != -1) {
                    String tag = input.substring(start + 1, i);
                    offset = i + 1;
                    if (tag.equals("lt")) {
                        processed.append("<");
                    } else if (tag.equals("gt")) {
                        processed.append(">");
                    } else if (tag.equals("br")) {
                        processed.append("\n");
                    }
                    start = -1;
                }
            }
            if (offset < input.length()) {
                processed.append(input.substring(offset, input.length()));
            }
            String text = processed.toString();
            // Glyphs are cleared first, so inserting at the size (now 0) replaces the whole
            // content.
            TextDocument model = edit.shadowDocument;
            ((ArrayList) model.glyphs).clear();
            model.insert(((ArrayList) model.glyphs).size(), 0, text);
            this.pendingText = "";
            modified = true;
        }
        return modified;
    }

    /**
     * Runs once per frame. A detached editor with a font id gets that font: both documents take
     * it, lineSpacing is set only if 0, and a non-empty document gets clear2. The editor is then
     * marked attached, and view, selection, line limit and text are applied. If the font is not
     * ready, nothing attaches and the next call retries. An attached editor only applies queued
     * text.
     */
    public final boolean update(LevelLoader levelLoader) {
        TextEditor edit = this.getDataState();
        if (edit == null) {
            return false;
        }
        boolean modified = false;
        if (!edit.attached && this.imageId != -1) {
            // View and selection are saved first because the steps before the final restore can
            // change them.
            int caretX = edit.viewX;
            int caretY = edit.viewY;
            int selStart = edit.selectionStart;
            int selEnd = edit.selectionEnd;
            Font text = this.loadPalette(levelLoader);
            if (text != null) {
                boolean wasDetached = !edit.attached;
                TextDocument model = edit.document;
                if (text != (Font) model.metrics) {
                    model.metrics = text;
                    if (model.lineSpacing == 0) {
                        model.lineSpacing = text.lineHeight;
                    }
                    if (!model.isEmpty()) {
                        model.clear2();
                    }
                }
                model = edit.shadowDocument;
                if (text != (Font) model.metrics) {
                    model.metrics = text;
                    if (model.lineSpacing == 0) {
                        model.lineSpacing = text.lineHeight;
                    }
                    if (!model.isEmpty()) {
                        model.clear2();
                    }
                }
                edit.attached = true;
                modified |= wasDetached;
                modified |= edit.setViewOffset(edit.viewX, edit.viewY);
                modified |= edit.setSelection(edit.selectionStart, edit.selectionEnd);
                if (edit.enforceLineLimit()) {
                    edit.fireChanged();
                    modified = true;
                }
                modified |= this.applyText(edit);
                // Restore the view and selection saved before attaching
                modified |= edit.setViewOffset(caretX, caretY);
                modified |= edit.setSelection(selStart, selEnd);
            }
        } else {
            if (edit.attached) {
                modified |= this.applyText(edit);
            }
        }
        // pixelOffset cycles 0 to 59 (59 wraps to 0), and multiClickTimer counts down to 0 and
        // stops there.
        edit.pixelOffset = (edit.pixelOffset + 1) % 60;
        if (edit.multiClickTimer > 0) {
            edit.multiClickTimer--;
        }
        return modified;
    }

    /**
     * Only kind 11 with an eventQueue and targetId 2 can be hit. For bounds {0.25, 0, 0.5, 1} with
     * paddingTop 200 and paddingRight 40, left is 50 and width 100, so x 50 to 149 and y 0 to 39
     * hit. Right and bottom edges are exclusive, and the int casts truncate.
     */
    public final boolean hitTest(int x, int y) {
        if (this.kind == 11 && this.eventQueue != null && isActiveState()) {
            // Bounds are fractions of the element's size
            float[] bounds = this.eventQueue.bounds;
            int left = (int) (bounds[0] * (float) this.paddingTop);
            int top = (int) (bounds[1] * (float) this.paddingRight);
            int width = (int) (bounds[2] * (float) this.paddingTop);
            int height = (int) (bounds[3] * (float) this.paddingRight);
            return x >= left && y >= top && x < left + width && y < top + height;
        } else {
            return false;
        }
    }

    /**
     * Casts cacheFactory.fileStoreProvider; null when there is no factory.
     */
    public final ClientState getAnimator() {
        return this.cacheFactory != null ? (ClientState) this.cacheFactory.fileStoreProvider : null;
    }

    /**
     * Sets key slot index (0 to 9 for ops 1 to 10, 10 for the target slot): the key codes that
     * fire it and each code's modifier mask, as the interface walk reads them. The slot arrays
     * are made on first use with room for all eleven slots; null codes clear the slot.
     */
    public final void setKeySlot(int index, byte[] codes, byte[] modifiers) {
        // All four arrays are created together on the first call; offsets and lengths are sized
        // here but not written. An index above 10 is out of range.
        if (this.rawChunks == null) {
            this.rawChunks = new byte[11][];
            this.rawPages = new byte[11][];
            this.offsets = new int[11];
            this.lengths = new int[11];
        }

        this.rawChunks[index] = codes;
        this.rawPages[index] = modifiers;
    }

    /**
     * Kinds 11 and 12 count as text elements.
     */
    public final boolean isTextType() {
        return this.kind == 11 || this.kind == 12;
    }

    /**
     * Reads an unsigned-byte count, then a type byte per entry: 0 reads a 4-byte int and 1 a C
     * string. Any other type reads nothing more and leaves that slot null. A count of 0 returns
     * null without setting modified.
     */
    public final Object[] readHandler(Reader buf) {
        int count = buf.readUnsignedByte();
        if (count == 0) {
            return null;
        }
        Object[] values = new Object[count];
        for (int i = 0; i < count; i++) {
            int type = buf.readUnsignedByte();
            if (type == 0) {
                values[i] = new Integer(buf.readInt());
            } else if (type == 1) {
                values[i] = buf.readCString();
            }
        }
        this.modified = true;
        return values;
    }
}
