/*
 * Pairs three alignment constants with a code and an index, and also holds static helpers that set
 * shared game flags and load model definitions. updateFlags picks GameState.renderMode from an
 * override flag, the detail setting or a hashed text key looked up in the audio settings map.
 * applyPendingFlag raises a pending flag from a state value. loadDefinition checks an LRU cache
 * first. On a miss it builds a definition with defaults, overwrites fields from an opcode stream
 * read from archive group 9, and caches the result whatever the record held.
 */
package app.engine;

public enum Alignment implements Indexed {
    /**
     * getIndex returns value, which follows declaration order 0, 1, 2, while code holds a separate
     * ordering (2, 0, 1), so the two numbers must not be swapped when converting.
     */
    NONE(2, 0), VerticalAlignment_centered(0, 1), END(1, 2);

    public final int code;
    public final int value;
    Alignment(int code, int value) {
        this.code = code;
        this.value = value;
    }

    /**
     * The Indexed index is value, not code: VerticalAlignment_centered gives 1 here but 0 from
     * code.
     */
    @Override
    public final int getIndex() {
        return this.value;
    }

    /**
     * Sets GameState.renderMode to one of four values. With the override it is 2 when
     * DataDirectory.highDetail is set and 4 otherwise. Without it, it is 1 when the hash of
     * DataDirectory.text is a key of the settings map and 3 when it is not.
     */
    public static final void updateFlags(boolean mappingOverride) {
        if (mappingOverride) {
            GameState.renderMode = DataDirectory.highDetail ? 2 : 4;
        } else {
            // The lookup is by hashed key, so two texts with the same hash give the same mode.
            Integer keycode = TextOption.hashString(DataDirectory.text);
            if (AudioSettings.settings.map.containsKey(keycode)) {
                GameState.renderMode = 1;
            } else {
                GameState.renderMode = 3;
            }
        }
    }

    /**
     * Raises GameState.flagPending only when pendingState is 1; any other pendingState leaves the
     * flag as it was.
     */
    public static void applyPendingFlag() {
        if (GameState.pendingState == 1) {
            GameState.flagPending = true;
        }
    }

    // Cached definition lookup; on a miss the definition is decoded from its opcode-tagged
    // record in group 9, starting from the defaults below.
    public static ModelDefinition loadDefinition(int id) {
        Cache.LruCache cache = ModelDefinition.cache;
        // The id widens to a long because the cache is keyed by long, and the same key is used for
        // the put at the end.
        long key = id;
        ModelDefinition cached = (ModelDefinition) cache.get(key);
        if (cached != null) {
            return cached;
        }
        // A null result leaves every default below in place, and that default definition is still
        // cached under the id.
        byte[] data = ModelDefinition.archive.loadFile(9, id, null);
        ModelDefinition def = new ModelDefinition();
        // Defaults are: name is the literal string "null", size 1, every animation -1, scales 128
        // and rotation 32. A record only changes the fields its opcodes name.
        def.name = "null";
        def.size = 1;
        def.idleAnimation = -1;
        def.turnLeftAnimation = -1;
        def.turnRightAnimation = -1;
        def.walkAnimation = -1;
        def.walkBackAnimation = -1;
        def.walkLeftAnimation = -1;
        def.walkRightAnimation = -1;
        def.runAnimation = -1;
        def.runBackAnimation = -1;
        def.runLeftAnimation = -1;
        def.runRightAnimation = -1;
        def.crawlAnimation = -1;
        def.crawlBackAnimation = -1;
        def.crawlLeftAnimation = -1;
        def.crawlRightAnimation = -1;
        // Five action slots, filled by opcodes 30 to 34.
        def.actions = new String[5];
        def.drawMapDot = true;
        def.combatLevel = -1;
        def.widthScale = 128;
        def.heightScale = 128;
        def.renderPriority = false;
        def.ambient = 0;
        def.contrast = 0;
        def.rotation = 32;
        def.transformVarbit = -1;
        def.transformVarp = -1;
        def.interactable = true;
        def.clickable = true;
        def.follower = false;
        def.headIconArchiveIds = null;
        def.headIconSpriteIds = null;
        // cacheKey records the id the definition was loaded under.
        def.cacheKey = id;
        if (data != null) {
            Reader in = new Reader(data);
            while (true) {
                // A record is a sequence of one-byte opcodes, each followed by its own payload,
                // and opcode 0 ends it. Every branch must read exactly its payload, or the
                // following opcodes are misread.
                int opcode = in.readUnsignedByte();
                if (opcode == 0) {
                    break;
                }
                if (opcode == 1) {
                    // A count byte is followed by that many unsigned-short model ids; a count of 0
                    // leaves an empty array rather than null.
                    int count = in.readUnsignedByte();
                    def.models = new int[count];
                    for (int i = 0; i < count; i++) {
                        def.models[i] = in.readUnsignedShort();
                    }
                } else if (opcode == 2) {
                    def.name = in.readCString();
                } else if (opcode == 12) {
                    def.size = in.readUnsignedByte();
                } else if (opcode == 13) {
                    def.idleAnimation = in.readUnsignedShort();
                } else if (opcode == 14) {
                    // Opcode 14 sets only the forward walk animation, while 17 sets all four walk
                    // directions in forward, back, left, right order.
                    def.walkAnimation = in.readUnsignedShort();
                } else if (opcode == 15) {
                    def.turnLeftAnimation = in.readUnsignedShort();
                } else if (opcode == 16) {
                    def.turnRightAnimation = in.readUnsignedShort();
                } else if (opcode == 17) {
                    def.walkAnimation = in.readUnsignedShort();
                    def.walkBackAnimation = in.readUnsignedShort();
                    def.walkLeftAnimation = in.readUnsignedShort();
                    def.walkRightAnimation = in.readUnsignedShort();
                } else if (opcode == 18) {
                    // The value is read to keep the stream aligned and then discarded.
                    in.readUnsignedShort();
                } else if (opcode >= 30 && opcode < 35) {
                    // Opcodes 30 to 34 fill action slots 0 to 4. For example, opcode 32 with text
                    // Talk-to sets actions[2]. Text equal to Hidden in any letter case clears that
                    // slot to null.
                    String action = in.readCString();
                    String[] actions = def.actions;
                    actions[opcode - 30] = action;
                    if (action.equalsIgnoreCase("Hidden")) {
                        actions[opcode - 30] = null;
                    }
                } else if (opcode == 40) {
                    int count = in.readUnsignedByte();
                    def.recolorFrom = new short[count];
                    def.recolorTo = new short[count];
                    for (int i = 0; i < count; i++) {
                        // Unsigned shorts are cast to short, so values above 32767 are stored as
                        // negatives, e.g. 40000 becomes -25536; opcode 41 does the same.
                        def.recolorFrom[i] = (short) in.readUnsignedShort();
                        def.recolorTo[i] = (short) in.readUnsignedShort();
                    }
                } else if (opcode == 41) {
                    int count = in.readUnsignedByte();
                    def.retextureFrom = new short[count];
                    def.retextureTo = new short[count];
                    for (int i = 0; i < count; i++) {
                        def.retextureFrom[i] = (short) in.readUnsignedShort();
                        def.retextureTo[i] = (short) in.readUnsignedShort();
                    }
                } else if (opcode == 60) {
                    int count = in.readUnsignedByte();
                    def.headModels = new int[count];
                    for (int i = 0; i < count; i++) {
                        def.headModels[i] = in.readUnsignedShort();
                    }
                } else if (opcode == 93) {
                    def.drawMapDot = false;
                } else if (opcode == 95) {
                    def.combatLevel = in.readUnsignedShort();
                } else if (opcode == 97) {
                    def.widthScale = in.readUnsignedShort();
                } else if (opcode == 98) {
                    def.heightScale = in.readUnsignedShort();
                } else if (opcode == 99) {
                    def.renderPriority = true;
                } else if (opcode == 100) {
                    // ambient keeps the signed byte, so it ranges from -128 to 127.
                    def.ambient = in.readByte();
                } else if (opcode == 101) {
                    // contrast is the signed byte times five, e.g. a stored 3 gives 15 and -2
                    // gives -10.
                    def.contrast = in.readByte() * 5;
                } else if (opcode == 102) {
                    // Bit i of the mask says whether head icon slot i has data in the stream.
                    int mask = in.readUnsignedByte();
                    // Slot count is the position of the highest set bit in the mask.
                    int count = 0;
                    for (int bits = mask; bits != 0; bits >>= 1) {
                        count++;
                    }
                    def.headIconArchiveIds = new int[count];
                    def.headIconSpriteIds = new short[count];
                    // For mask 5 (binary 101) count is 3. Slots 0 and 2 each read an archive id
                    // and a sprite id; slot 1 gets -1 in both and reads nothing.
                    for (int i = 0; i < count; i++) {
                        if ((1 << i & mask) == 0) {
                            def.headIconArchiveIds[i] = -1;
                            def.headIconSpriteIds[i] = -1;
                        } else {
                            def.headIconArchiveIds[i] = in.readSmartOrNegOne();
                            def.headIconSpriteIds[i] = (short) in.readSmartMinusOne();
                        }
                    }
                } else if (opcode == 103) {
                    def.rotation = in.readUnsignedShort();
                } else if (opcode == 106 || opcode == 118) {
                    // 65535 is the unsigned-short form of -1 and marks an absent varbit. The same
                    // mapping applies to the varp, the default and each parent id.
                    def.transformVarbit = in.readUnsignedShort();
                    if (def.transformVarbit == 65535) {
                        def.transformVarbit = -1;
                    }
                    def.transformVarp = in.readUnsignedShort();
                    if (def.transformVarp == 65535) {
                        def.transformVarp = -1;
                    }
                    int defaultTransform = -1;
                    // Only opcode 118 carries a default transform; for 106 it stays -1.
                    if (opcode == 118) {
                        defaultTransform = in.readUnsignedShort();
                        if (defaultTransform == 65535) {
                            defaultTransform = -1;
                        }
                    }
                    int last = in.readUnsignedByte();
                    // The array holds last + 1 read ids plus one trailing slot for the default.
                    // For example, last = 2 gives length 4, with indices 0 to 2 read and index 3
                    // set to the default.
                    def.parentIds = new int[last + 2];
                    for (int i = 0; i <= last; i++) {
                        def.parentIds[i] = in.readUnsignedShort();
                        if (def.parentIds[i] == 65535) {
                            def.parentIds[i] = -1;
                        }
                    }
                    def.parentIds[last + 1] = defaultTransform;
                } else if (opcode == 107) {
                    def.interactable = false;
                } else if (opcode == 109) {
                    def.clickable = false;
                } else if (opcode == 111) {
                    def.follower = true;
                } else if (opcode == 114) {
                    def.runAnimation = in.readUnsignedShort();
                } else if (opcode == 115) {
                    // As with walking, 114 sets only the forward run animation and 115 sets all
                    // four directions; 116 and 117 do the same for crawling.
                    def.runAnimation = in.readUnsignedShort();
                    def.runBackAnimation = in.readUnsignedShort();
                    def.runLeftAnimation = in.readUnsignedShort();
                    def.runRightAnimation = in.readUnsignedShort();
                } else if (opcode == 116) {
                    def.crawlAnimation = in.readUnsignedShort();
                } else if (opcode == 117) {
                    def.crawlAnimation = in.readUnsignedShort();
                    def.crawlBackAnimation = in.readUnsignedShort();
                    def.crawlLeftAnimation = in.readUnsignedShort();
                    def.crawlRightAnimation = in.readUnsignedShort();
                } else if (opcode == 249) {
                    // The current params are passed in, so a later 249 opcode receives what an
                    // earlier one produced.
                    def.params = ParamSetReader.readParams(in, def.params);
                }
            }
        }
        // Cache.put takes the value first and the key second.
        ModelDefinition.cache.put(def, key);
        return def;
    }
}
