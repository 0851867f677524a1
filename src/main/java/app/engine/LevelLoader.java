/*
 * Parses group files from a FileLoader into Element objects on demand, and runs script opcodes
 * that change those elements. getElement splits a packed id (group in the high 16 bits, file in
 * the low 16) and, when the element is not parsed yet, calls ensureLoaded. ensureLoaded parses
 * every file the source can deliver, in one of two binary layouts, and records captions from the
 * optional map source. getChild reaches into an element's subElements, and unload drops both a
 * group's raw bytes and its parsed elements. The static loaded flags are shared by every instance,
 * and each constructor call replaces them.
 */
package app.engine;

import app.engine.Cache.LruCache;
import app.layout.ClientState;
import java.util.HashMap;

/**
 * Loads the elements of each group from the data source and keeps them parsed,
 * and runs the opcodes that change an element's position, size and visibility.
 */
public final class LevelLoader {
    // Per-group flag: whether the group's elements are parsed.
    public static boolean[] loaded;

    // [groupId][fileId] 2-D cache of parsed Element objects.
    public final Element[][] elements;

    // Maps each element's caption to its group id.
    public final HashMap nameIndex = new HashMap();

    /**
     * Kind 2 cache, so it evicts its least recently used node once 200 are stored; the LruCache
     * constructor gives it 128 buckets.
     */
    public final LruCache bigCache;

    /**
     * Kind 2 cache of 50 nodes over 32 buckets.
     */
    public final LruCache mediumCache;

    /**
     * Kind 2 cache of 20 nodes over 16 buckets.
     */
    public final LruCache smallCache;

    /**
     * Kind 2 cache of 8 nodes over 4 buckets.
     */
    public final LruCache tinyCache;

    public final HashMap queueA;

    public final HashMap patchedImageCache;

    // IO/data source for reading widget binary definitions.
    public FileLoader dataSource;
    /**
     * Like the sound, text and map sources, it is assigned only when dataSource is non-null and
     * stays null otherwise.
     */
    public FileLoader imageSource;
    public FileLoader soundSource;
    public FileLoader textSource;
    /**
     * Optional; when set, ensureLoaded reads each file's caption from it under the same group and
     * file ids.
     */
    public FileLoader mapSource;

    public LevelLoader(FileLoader dataSource, FileLoader imageSource, FileLoader soundSource, FileLoader textSource, FileLoader mapSource) {
        this.bigCache = new LruCache(200, 2);
        this.mediumCache = new LruCache(50, 2);
        this.smallCache = new LruCache(20, 2);
        this.tinyCache = new LruCache(8, 2);
        this.patchedImageCache = new HashMap(10);
        this.queueA = new HashMap(10);
        // The number of groups is the length of the data source's fileData, and both per-group
        // arrays below are sized to it. A null data source gives length 0, so every later group id
        // is out of range.
        int length;
        if (dataSource != null) {
            this.dataSource = dataSource;
            this.imageSource = imageSource;
            this.soundSource = soundSource;
            this.textSource = textSource;
            this.mapSource = mapSource;
            length = dataSource.fileData.length;
        } else {
            length = 0;
        }

        this.elements = new Element[length][];
        // Static, so creating a second LevelLoader discards the loaded flags of the first, even
        // though that loader still holds its parsed elements.
        loaded = new boolean[length];
    }

    /**
     * Checks every condition of the element: each evaluated value is compared
     * with its expected value (2: less, 3: greater, 4: not equal, else equal).
     * Returns false if the element has no conditions or one of them fails.
     */
    public static final boolean checkConditions(Element element) {
        if (element.xs == null) return false;
        // Despite its name, threshold is just the condition index; xs and ys are allocated
        // together with one length by the parser, so ys[threshold] always exists.
        int threshold = 0;
        for (; threshold < element.xs.length; threshold++) {
            // The value for condition i comes from evaluateStack, and ys[i] holds the expected
            // value. Example: xs[i] = 2 and ys[i] = 10 pass for an evaluated 7 and fail for 10 or
            // more. Every code other than 2, 3 and 4 means equality.
            int pushed = SortComparator2.evaluateStack(element, threshold);
            int property = element.ys[threshold];
            int comparison = element.xs[threshold];
            if (comparison == 2) {
                if (pushed >= property) {
                    return false;
                }
            } else if (comparison == 3) {
                if (pushed <= property) {
                    return false;
                }
            } else if (comparison == 4) {
                if (pushed == property) {
                    return false;
                }
            } else if (pushed != property) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs an element-setter opcode with its arguments taken from the stack.
     * Opcodes from 2000 on take the target element's id from the stack as well.
     * Returns 1 if the opcode was handled, 2 otherwise.
     */
    public static int executeCommand(int polarity, boolean flag) {
        // -1 marks a target that was not addressed by id, which later skips the linked update.
        int componentId = -1;
        Element comp;
        // Subtracting 1000 lets 2000 behave as 1000 and 2001 as 1001, except that the target id is
        // popped first, so it must be the value pushed last.
        if (polarity >= 2000) {
            polarity -= 1000;
            componentId = RegionLoader.idBuffer[--ScriptCounters.intStackPointer];
            comp = SoundSystem.sceneManager.getElement(componentId);
        } else {
            // Without an id, flag chooses the target: RegionLoader.activeSlot when true,
            // EventQueue2.shared when false.
            comp = flag ? RegionLoader.activeSlot : EventQueue2.shared;
        }
        if (polarity == 1000) {
            // All four arguments are popped at once and read in push order. Example: a stack
            // pointer of 10 becomes 6, so opacity takes idBuffer[6] and scaleY takes idBuffer[9].
            ScriptCounters.intStackPointer -= 4;
            comp.opacity = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            comp.width = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            comp.scaleX = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            comp.scaleY = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 3];
            ViewRefresher.refresh(comp);
            // getClass on a null Zone.gameInstance throws NullPointerException, so nothing is
            // redrawn without a game instance.
            Zone.gameInstance.getClass();
            GameState.redraw(comp);
            // componentId >> 16 picks the target's group in the scene manager. Only id-addressed
            // elements of kind 0 update what is linked to them.
            if (componentId != -1 && comp.kind == 0) {
                Category.updateLinked(SoundSystem.sceneManager.elements[componentId >> 16], comp, false);
            }
            return 1;
        }
        if (polarity == 1001) {
            ScriptCounters.intStackPointer -= 4;
            comp.height = RegionLoader.idBuffer[ScriptCounters.intStackPointer];
            comp.originX = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 1];
            comp.rotation = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 2];
            comp.alpha = RegionLoader.idBuffer[ScriptCounters.intStackPointer + 3];
            ViewRefresher.refresh(comp);
            Zone.gameInstance.getClass();
            GameState.redraw(comp);
            if (componentId != -1 && comp.kind == 0) {
                Category.updateLinked(SoundSystem.sceneManager.elements[componentId >> 16], comp, false);
            }
            return 1;
        }
        if (polarity == 1003) {
            // Only a changed value triggers a refresh, so setting the same visibility again does
            // no layout work.
            boolean hidden = (RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1);
            if (hidden != comp.hidden) {
                comp.hidden = hidden;
                ViewRefresher.refresh(comp);
            }
            return 1;
        }
        if (polarity == 1005) {
            // Unlike the other setters, 1005 and 1006 only set the flag and refresh nothing.
            comp.focused = (RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1);
            return 1;
        }
        if (polarity == 1006) {
            comp.pressed = (RegionLoader.idBuffer[--ScriptCounters.intStackPointer] == 1);
            return 1;
        }
        // Any other opcode, including 1002 and 1004, is not handled. For ids from 2000 on, the
        // target id has still been popped.
        return 2;
    }

    /**
     * Ensures that a group's elements are loaded: parses every file of the group
     * that the data source can deliver. Returns false while the group is not ready.
     */
    public final boolean ensureLoaded(int groupId) {
        if (loaded[groupId]) {
            return true;
        }

        // A group whose data is not ready stays unmarked, so the caller can retry later.
        if (!dataSource.isGroupReady(groupId)) {
            return false;
        }

        int fileCount = dataSource.getFileCount(groupId);
        // An empty group is marked loaded without allocating its element array.
        if (fileCount == 0) {
            loaded[groupId] = true;
            return true;
        }

        // An array left from an earlier call is reused, so files already parsed are kept and only
        // the missing ones are read below.
        if (elements[groupId] == null) {
            elements[groupId] = new Element[fileCount];
        }

        for (int fileId = 0; fileId < fileCount; ++fileId) {
            if (elements[groupId][fileId] == null) {
                // A file the source cannot deliver stays null. Because the group is still marked
                // loaded at the end, later calls do not retry it until unload.
                byte[] fileData = dataSource.loadFile(groupId, fileId, null);
                if (fileData != null) {
                    elements[groupId][fileId] = new Element();
                    // Example: group 5, file 3 gives 5 << 16 + 3 = 327683, the same packing that
                    // getElement splits.
                    elements[groupId][fileId].lastFrame = (groupId << 16) + fileId; // packed group and file id
                    // A leading byte of -1 selects the newer layout; otherwise the first byte is
                    // already the kind.
                    if (fileData[0] == -1) {
                        Element element = elements[groupId][fileId];
                        Reader reader = new Reader(fileData);
                        // skips the leading -1 marker
                        reader.readUnsignedByte();
                        element.dirty = true;
                        element.kind = reader.readUnsignedByte();
                        element.contentType = reader.readUnsignedShort();
                        element.opacity = reader.readSignedShort();
                        element.width = reader.readSignedShort();
                        element.height = reader.readUnsignedShort();
                        // Only kind 9 stores originX as signed, so it can be negative there.
                        if (element.kind == 9) {
                            element.originX = reader.readSignedShort();
                        } else {
                            element.originX = reader.readUnsignedShort();
                        }
                        element.rotation = reader.readByte();
                        element.alpha = reader.readByte();
                        element.scaleX = reader.readByte();
                        element.scaleY = reader.readByte();
                        // 65535 means none and becomes -1. Any other value is a file index in this
                        // element's own group. Example: in group 5, a raw 2 becomes 5 << 16 + 2 =
                        // 327682.
                        int rawMode = reader.readUnsignedShort();
                        element.mode = rawMode;
                        if (rawMode == 65535) {
                            element.mode = -1;
                        } else {
                            element.mode = rawMode + (element.lastFrame & ~0xffff);
                        }
                        element.hidden = reader.readUnsignedByte() == 1;
                        if (element.kind == 0) {
                            element.tilesWide = reader.readUnsignedShort();
                            element.tilesHigh = reader.readUnsignedShort();
                            element.focused = reader.readUnsignedByte() == 1;
                        }
                        if (element.kind == 5) {
                            element.spriteId = reader.readInt();
                            element.spriteAngle = reader.readUnsignedShort();
                            element.enabled = reader.readUnsignedByte() == 1;
                            element.transparency = reader.readUnsignedByte();
                            element.outlineWidth = reader.readUnsignedByte();
                            element.tint = reader.readInt();
                            element.mirrorX = reader.readUnsignedByte() == 1;
                            element.mirrorY = reader.readUnsignedByte() == 1;
                        }
                        if (element.kind == 6) {
                            element.modelType = 1;
                            // 65535 is the encoded "none" and is stored as -1, as for the other
                            // ids below.
                            if ((element.modelId = reader.readUnsignedShort()) == 65535) {
                                element.modelId = -1;
                            }
                            element.modelOffsetX = reader.readSignedShort();
                            element.modelOffsetY = reader.readSignedShort();
                            element.modelAngleX = reader.readUnsignedShort();
                            element.modelAngleY = reader.readUnsignedShort();
                            element.modelAngleZ = reader.readUnsignedShort();
                            element.modelZoom = reader.readUnsignedShort();
                            if ((element.animationId = reader.readUnsignedShort()) == 65535) {
                                element.animationId = -1;
                            }
                            element.wrapText = reader.readUnsignedByte() == 1;
                            // This short and the optional one under a nonzero alpha are read only
                            // to keep the reader aligned with the fields after them.
                            reader.readUnsignedShort();
                            // rotation and alpha were read earlier as flags of a sort, and they
                            // decide whether these extra shorts are present.
                            if (element.rotation != 0) {
                                element.modelHeightOverride = reader.readUnsignedShort();
                            }
                            if (element.alpha != 0) {
                                reader.readUnsignedShort();
                            }
                        }
                        if (element.kind == 4) {
                            if ((element.imageId = reader.readUnsignedShort()) == 65535) {
                                element.imageId = -1;
                            }
                            element.richText = reader.readCString();
                            element.lineHeight = reader.readUnsignedByte();
                            element.align = reader.readUnsignedByte();
                            element.rotationMode = reader.readUnsignedByte();
                            element.textShadowed = reader.readUnsignedByte() == 1;
                            element.color = reader.readInt();
                        }
                        if (element.kind == 3) {
                            element.color = reader.readInt();
                            element.filled = reader.readUnsignedByte() == 1;
                            element.transparency = reader.readUnsignedByte();
                        }
                        if (element.kind == 9) {
                            element.lineWidth = reader.readUnsignedByte();
                            element.color = reader.readInt();
                            element.selected = reader.readUnsignedByte() == 1;
                        }
                        // the click mask takes 24 bits here.
                        element.clickMask = reader.readMedium();
                        element.tooltip = reader.readCString();
                        // With no actions, fileNames stays null rather than an empty array.
                        int actionCount = reader.readUnsignedByte();
                        if (actionCount > 0) {
                            element.fileNames = new String[actionCount];
                            for (int index = 0; index < actionCount; index++) {
                                element.fileNames[index] = reader.readCString();
                            }
                        }
                        element.styleIndex = reader.readUnsignedByte();
                        element.styleCount = reader.readUnsignedByte();
                        element.trimmed = reader.readUnsignedByte() == 1;
                        element.fontName = reader.readCString();
                        // The eighteen handler lists and the three trigger lists follow in a fixed
                        // order, so reordering any of these calls misreads everything after it.
                        element.layers = element.readHandler(reader);
                        element.overlays = element.readHandler(reader);
                        element.shadows = element.readHandler(reader);
                        element.bitmaps = element.readHandler(reader);
                        element.glyphs = element.readHandler(reader);
                        element.paths = element.readHandler(reader);
                        element.labels = element.readHandler(reader);
                        element.sprites = element.readHandler(reader);
                        element.values = element.readHandler(reader);
                        element.groups = element.readHandler(reader);
                        element.borders = element.readHandler(reader);
                        element.masks = element.readHandler(reader);
                        element.tiles = element.readHandler(reader);
                        element.brushes = element.readHandler(reader);
                        element.effects = element.readHandler(reader);
                        element.highlights = element.readHandler(reader);
                        element.palettes = element.readHandler(reader);
                        element.props = element.readHandler(reader);
                        element.indexOrder = Element.readTriggers(reader);
                        element.widths = Element.readTriggers(reader);
                        element.heights = Element.readTriggers(reader);
                    } else {
                        Element element = elements[groupId][fileId];
                        Reader reader = new Reader(fileData);
                        // The older layout has no marker byte, so the kind is read straight from
                        // the first byte and the element is flagged as not dirty.
                        element.dirty = false;
                        element.kind = reader.readUnsignedByte();
                        element.buttonType = reader.readUnsignedByte();
                        element.contentType = reader.readUnsignedShort();
                        element.opacity = reader.readSignedShort();
                        element.width = reader.readSignedShort();
                        element.height = reader.readUnsignedShort();
                        element.originX = reader.readUnsignedShort();
                        element.transparency = reader.readUnsignedByte();
                        int rawMode = reader.readUnsignedShort();
                        element.mode = rawMode;
                        if (rawMode == 65535) {
                            element.mode = -1;
                        } else {
                            element.mode = rawMode + (element.lastFrame & ~0xffff);
                        }
                        if ((element.hoverSiblingId = reader.readUnsignedShort()) == 65535) {
                            element.hoverSiblingId = -1;
                        }
                        // Each condition is a one-byte comparison code and an unsigned short
                        // expected value; checkConditions reads them back as xs and ys. With zero
                        // conditions, xs stays null and checkConditions returns false.
                        int conditionCount = reader.readUnsignedByte();
                        if (conditionCount > 0) {
                            element.xs = new int[conditionCount];
                            element.ys = new int[conditionCount];
                            for (int index = 0; index < conditionCount; index++) {
                                element.xs[index] = reader.readUnsignedByte();
                                element.ys[index] = reader.readUnsignedShort();
                            }
                        }
                        // Each script is an unsigned short length followed by that many unsigned
                        // shorts, with 65535 stored as -1.
                        int scriptCount = reader.readUnsignedByte();
                        if (scriptCount > 0) {
                            element.matrix = new int[scriptCount][];
                            for (int script = 0; script < scriptCount; script++) {
                                int length = reader.readUnsignedShort();
                                element.matrix[script] = new int[length];
                                for (int index = 0; index < length; index++) {
                                    element.matrix[script][index] = reader.readUnsignedShort();
                                    int[] opcodes = element.matrix[script];
                                    if (opcodes[index] == 65535) {
                                        opcodes[index] = -1;
                                    }
                                }
                            }
                        }
                        if (element.kind == 0) {
                            element.tilesHigh = reader.readUnsignedShort();
                            element.hidden = reader.readUnsignedByte() == 1;
                        }
                        // Kind 1 carries a short and a byte that are skipped to reach the shared
                        // text block.
                        if (element.kind == 1) {
                            reader.readUnsignedShort();
                            reader.readUnsignedByte();
                        }
                        if (element.kind == 3) {
                            element.filled = reader.readUnsignedByte() == 1;
                        }
                        // Kinds 1 and 4 share this text block; kind 4 then adds two strings, and
                        // kinds 1, 3 and 4 a colour.
                        if (element.kind == 4 || element.kind == 1) {
                            element.align = reader.readUnsignedByte();
                            element.rotationMode = reader.readUnsignedByte();
                            element.lineHeight = reader.readUnsignedByte();
                            if ((element.imageId = reader.readUnsignedShort()) == 65535) {
                                element.imageId = -1;
                            }
                            element.textShadowed = reader.readUnsignedByte() == 1;
                        }
                        if (element.kind == 4) {
                            element.richText = reader.readCString();
                            element.content = reader.readCString();
                        }
                        if (element.kind == 1 || element.kind == 3 || element.kind == 4) {
                            element.color = reader.readInt();
                        }
                        if (element.kind == 3 || element.kind == 4) {
                            element.activeColor = reader.readInt();
                            element.hoverColor = reader.readInt();
                            element.activeHoverColor = reader.readInt();
                        }
                        if (element.kind == 5) {
                            element.spriteId = reader.readInt();
                            element.altSpriteId = reader.readInt();
                        }
                        if (element.kind == 6) {
                            element.modelType = 1;
                            if ((element.modelId = reader.readUnsignedShort()) == 65535) {
                                element.modelId = -1;
                            }
                            if ((element.altModelId = reader.readUnsignedShort()) == 65535) {
                                element.altModelId = -1;
                            }
                            if ((element.animationId = reader.readUnsignedShort()) == 65535) {
                                element.animationId = -1;
                            }
                            if ((element.altAnimationId = reader.readUnsignedShort()) == 65535) {
                                element.altAnimationId = -1;
                            }
                            element.modelZoom = reader.readUnsignedShort();
                            element.modelAngleX = reader.readUnsignedShort();
                            element.modelAngleY = reader.readUnsignedShort();
                        }
                        if (element.kind == 8) {
                            element.richText = reader.readCString();
                        }
                        if (element.buttonType == 2) {
                            element.fontName = reader.readCString();
                            element.hintText = reader.readCString();
                            // The low 6 bits of the short go to bits 11 to 16 of the mask.
                            // Example: 0x25 becomes 0x12800, which is then ORed with the mask.
                            element.clickMask = (reader.readUnsignedShort() & 0x3f) << 11 | element.clickMask;
                        }
                        int buttonType = element.buttonType;
                        // an empty button text falls back to a default per button type
                        if ((buttonType == 1 || buttonType == 4 || buttonType == 5 || buttonType == 6) && (element.buttonText = reader.readCString()).length() == 0) {
                            if (element.buttonType == 1) {
                                element.buttonText = "Ok";
                            }
                            if (element.buttonType == 4) {
                                element.buttonText = "Select";
                            }
                            if (element.buttonType == 5) {
                                element.buttonText = "Select";
                            }
                            if (element.buttonType == 6) {
                                element.buttonText = "Continue";
                            }
                        }
                        // Types 1, 4 and 5 set bit 22 of the click mask, and type 6 sets bit 0.
                        if (element.buttonType == 1 || element.buttonType == 4 || element.buttonType == 5) {
                            element.clickMask |= 0x400000;
                        }
                        if (element.buttonType == 6) {
                            element.clickMask |= 1;
                        }
                    }

                    if (mapSource != null) {
                        byte[] bytes = mapSource.loadFile(groupId, fileId, null);
                        if (bytes != null && bytes.length > 0) {
                            // The caption is the first C-string of the map file. nameIndex stores
                            // it against the group id, so a caption met again, in this or a later
                            // group, maps to the group put last.
                            elements[groupId][fileId].caption = new Reader(bytes).readCString();
                            nameIndex.put(elements[groupId][fileId].caption, groupId);
                        }
                    }
                }
            }
        }

        // Set even when some files came back null, which ends the retries described above.
        loaded[groupId] = true;
        return true;
    }

    /**
     * Returns the element with the given packed id, or, when fileIndex is not -1,
     * its sub-element at fileIndex (null if there is none).
     */
    public final Element getChild(int groupIndex, int fileIndex) {
        // getElement may load the whole group first and returns null while it is not ready.
        Element element = this.getElement(groupIndex);
        if (fileIndex != -1) {
            if (element != null) {
                // A missing subElements array or an index past its end both give null.
                element = element.subElements != null && fileIndex < element.subElements.length ? element.subElements[fileIndex] : null;
            } else {
                element = null;
            }
        }

        return element;
    }

    // discards data when not needed anymore
    public final void unload(int groupId) {
        // -1 is ignored. Raw bytes are dropped for every file of the group before the parsed
        // elements are checked.
        if (groupId != -1 && loaded[groupId]) {
            for (int fileId = 0; fileId < dataSource.fileData[groupId].length; ++fileId) {
                dataSource.fileData[groupId][fileId] = null;
            }

            // loaded is reset only inside this branch, so a group marked loaded without an element
            // array, such as an empty group, stays marked.
            if (elements[groupId] != null) {
                for (int fileId = 0; fileId < elements[groupId].length; ++fileId) {
                    if (elements[groupId][fileId] != null) {
                        elements[groupId][fileId] = null;
                    }
                }

                elements[groupId] = null;
                loaded[groupId] = false;
            }
        }
    }

    /**
     * Retrieves an Element object by splitting
     * the combinedId into a group ID and a file index, loading the group if needed,
     * and returning the Element at
     * that file index.
     */
    public final Element getElement(int combinedId) {
        // Example: 0x00050003 gives group 5 and file 3.
        int groupIndex = combinedId >> 16;
        int fileIndex = combinedId & 65535;
        // A parsed element is returned without touching ensureLoaded. Otherwise ensureLoaded
        // decides, and it can still return true while this file is null, for example when the
        // source did not deliver it, so the result may be null.
        if (this.elements[groupIndex] != null && this.elements[groupIndex][fileIndex] != null || this.ensureLoaded(groupIndex)) {
            return this.elements[groupIndex][fileIndex];
        } else {
            return null;
        }
    }
}
