/*
 * Holds an item-like definition whose model, texture and name data are resolved on demand, plus
 * two static text helpers. decodeBase37Name turns a packed long into a display name by repeated
 * division by 37. substituteArgs fills %1 to %5 placeholders from an evaluated argument stack. The
 * four model-slot getters and getTexture check a shared static LRU cache by id, load from the
 * static file stores on a miss, and cache only successful loads, while getLinkedItem picks another
 * definition from modelIndexes using a varbit or varp value.
 */
package app.engine;

import app.engine.Cache.LruCache;

public final class Base37 extends BaseWidget {

    // Decodes a base-37 encoded name; '_' capitalizes the preceding character and becomes a non-breaking space.
    public static String decodeBase37Name(long encodedValue) {
        // Values outside the open range from zero to this bound yield null, so zero and negative
        // inputs never reach the digit loop.
        if (encodedValue <= 0L || encodedValue >= 0x5b5b57f8a98a5dd1L) {
            return null;
        }
        // A zero lowest digit, which would become the last character after the reversal, makes the
        // whole value invalid.
        if (encodedValue % 37L == 0L) {
            return null;
        }
        // Counts base-37 digits only to presize the builder; for 38 (1*37 + 1) the loop runs
        // twice.
        int length = 0;
        for (long remaining = encodedValue; 0L != remaining; remaining /= 37L) {
            ++length;
        }
        StringBuilder builder = new StringBuilder(length);
        // Peels digits from the least significant upward, so the builder holds the name backwards
        // until it is reversed; each remainder indexes CharTable2.chars.
        while (encodedValue != 0L) {
            long previous = encodedValue;
            encodedValue /= 37L;
            char character = CharTable2.chars[(int) (previous - encodedValue * 37L)];
            if (character == '_') {
                int lastChar = builder.length() - 1;
                builder.setCharAt(lastChar, Character.toUpperCase(builder.charAt(lastChar)));
                character = '\u00a0';
            }
            builder.append(character);
        }
        // After the reversal the first character is capitalised whether or not a '_' followed it.
        builder.reverse();
        builder.setCharAt(0, Character.toUpperCase(builder.charAt(0)));
        return builder.toString();
    }

    /**
     * Replaces every %1 through %5 in turn with argument n-1 from SortComparator2.evaluateStack; a
     * format with no '%' comes back unchanged. With argument 0 evaluating to 3, "Need %1" becomes
     * "Need 3".
     */
    public static String substituteArgs(String format, Element args) {
        if (format.indexOf("%") != -1) {
            for (int argumentIndex = 1; argumentIndex <= 5; ++argumentIndex) {
                while (true) {
                    int placeholderIndex = format.indexOf("%" + argumentIndex);
                    if (placeholderIndex == -1) {
                        break;
                    }
                    String prefix = format.substring(0, placeholderIndex);
                    int argumentValue = SortComparator2.evaluateStack(args, argumentIndex - 1);
                    String replacement;
                    // Values of 999999999 and above are shown as "*"; negative values still print
                    // as digits.
                    if (argumentValue < 999999999) {
                        replacement = Integer.toString(argumentValue);
                    } else {
                        replacement = "*";
                    }
                    // Skips the two-character placeholder; the replacement never contains '%', so
                    // the inner loop ends once no %n of this index is left.
                    format = prefix + replacement + format.substring(placeholderIndex + 2);
                }
            }
        }

        return format;
    }

    public static FileLoader spriteStore;
    public int lightingId;
    public int tertiaryModelId;
    public int primaryModelId;
    public int secondaryModelId;
    public int quaternaryModelId;
    public int textureId;
    public int widthTile;
    public int heightTile;
    public String nameTemplate;
    public int stackCount;
    public int maxStack;
    public int colorTableId;
    public static FileLoader modelStore;
    public static final LruCache largeModelCache = new LruCache(64, 2);
    /**
     * Pixmaps for all four model slots share this cache keyed by model id, so slots naming the
     * same id share one instance.
     */
    public static final LruCache modelCache = new LruCache(64, 2);
    /**
     * Holds Font textures keyed by textureId.
     */
    public static final LruCache spriteCache = new LruCache(20, 2);
    /**
     * Candidate definition ids for getLinkedItem; the last entry is the fallback for out-of-range
     * selectors.
     */
    public int[] modelIndexes;
    public static FileLoader mainStore;
    public int varbitIndex;
    public int varpIndex;
    public int sizeIndex;

    /**
     * Replaces every "%1" in nameTemplate with the decimal form of the argument; other
     * placeholders are left as they are.
     */
    public String formatName(int originalName){
        String out = nameTemplate;
        while (true) {
            int formatLocation = out.indexOf("%1");
            if (formatLocation < 0) {
                break;
            }
            String prefix = out.substring(0, formatLocation);
            String toAdd = Integer.toString(originalName);
            out = prefix + toAdd + out.substring(formatLocation + 2);
        }
        return out;
    }

    /**
     * Selects by varbit first, then varp, else -1. Entries 0 to length-2 are picked directly and
     * any other selector takes the last entry: with three entries, selector 1 picks index 1, while
     * 2, 5 or -1 all pick index 2. An entry of -1 yields null.
     */
    public Base37 getLinkedItem() {
        int targetIndex;
        if (this.varbitIndex != -1) {
            targetIndex = EventQueue2.lookupBits(this.varbitIndex);
        } else if (this.varpIndex != -1) {
            targetIndex = BitTables.queueY[this.varpIndex];
        } else {
            targetIndex = -1;
        }

        int actualIndex;
        if (targetIndex >= 0 && targetIndex < this.modelIndexes.length - 1) {
            actualIndex = this.modelIndexes[targetIndex];
        } else {
            actualIndex = this.modelIndexes[this.modelIndexes.length - 1];
        }

        return actualIndex != -1 ? ItemLoader.getDefinition(actualIndex) : null;
    }
    /**
     * Negative ids mean no model. A failed load is not cached, so the next call tries the store
     * again.
     */
    public Pixmap getPrimaryModel(){
        if (this.primaryModelId < 0) {
            return null;
        }
        Pixmap pixmap = (Pixmap)modelCache.get(this.primaryModelId);
        if (pixmap != null) {
            return pixmap;
        }
        pixmap = FriendList.loadTable(this.primaryModelId, modelStore);
        if (pixmap != null) {
            modelCache.put(pixmap, this.primaryModelId);
        }
        return pixmap;
    }
    /**
     * Same cache-then-load path as getPrimaryModel, for the secondary slot.
     */
    public Pixmap getSecondaryModel(){
        if (this.secondaryModelId < 0) {
            return null;
        }
        Pixmap pixmap = (Pixmap)modelCache.get(this.secondaryModelId);
        if (pixmap != null) {
            return pixmap;
        }
        pixmap = FriendList.loadTable(this.secondaryModelId, modelStore);
        if (pixmap != null) {
            modelCache.put(pixmap, this.secondaryModelId);
        }
        return pixmap;
    }
    /**
     * Only -1 counts as absent here, unlike the model getters, which reject any negative id.
     */
    public Font getTexture(){
        if (this.textureId == -1) {
            return null;
        }
        Font texture = (Font)spriteCache.get(this.textureId);
        if (texture != null) {
            return texture;
        }
        FileLoader tileStore = Base37.modelStore;
        FileLoader spriteStore = Base37.spriteStore;
        // Tile data comes from modelStore under the same id, and TileDecoder.loadTiles runs on it
        // before the sprite data from spriteStore is decoded; without tile data no texture is
        // built or cached.
        byte[] tileData = tileStore.loadFile(this.textureId, 0, null);
        if (tileData != null) {
            TileDecoder.loadTiles(tileData);
            byte[] spriteData = spriteStore.loadFile(this.textureId, 0, null);
            texture = MapRegion.decodeTexture(spriteData);
        }
        if (texture != null) {
            spriteCache.put(texture, this.textureId);
        }
        return texture;
    }
    /**
     * Same cache-then-load path as getPrimaryModel, for the tertiary slot.
     */
    public Pixmap getTertiaryModel(){
        if (this.tertiaryModelId < 0) {
            return null;
        }
        Pixmap pixmap = (Pixmap)modelCache.get(this.tertiaryModelId);
        if (pixmap != null) {
            return pixmap;
        }
        pixmap = FriendList.loadTable(this.tertiaryModelId, modelStore);
        if (pixmap != null) {
            modelCache.put(pixmap, this.tertiaryModelId);
        }
        return pixmap;
    }
    /**
     * Same cache-then-load path as getPrimaryModel, for the quaternary slot.
     */
    public Pixmap getQuaternaryModel(){
        if (this.quaternaryModelId < 0) {
            return null;
        }
        Pixmap pixmap = (Pixmap)modelCache.get(this.quaternaryModelId);
        if (pixmap != null) {
            return pixmap;
        }
        pixmap = FriendList.loadTable(this.quaternaryModelId, modelStore);
        if (pixmap != null) {
            modelCache.put(pixmap, this.quaternaryModelId);
        }
        return pixmap;
    }

}
