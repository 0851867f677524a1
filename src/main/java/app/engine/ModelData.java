package app.engine;

import app.engine.Cache.LruCache;

public final class ModelData extends BaseWidget {

    /**
     * The field is static, so all instances share this 64-entry cache.
     */
    public static final LruCache cache = new LruCache(64, 2);
    public static FileLoader defaultLoader;
    public static ArchiveStore fallbackLoader;
    public static int[] lookupTable;

    /** The body part this kit fills, -1 for none. */
    public int vertexCount;
    /** The body models. */
    public int[] modelIds;
    public short[] recolorFrom;
    public short[] recolorTo;
    public short[] retextureFrom;
    /** Kits that cannot be picked in the appearance designer. */
    public boolean hasAlpha;
    /** The five chat-head models, -1 where unused. */
    public int[] headModels;
    public short[] retextureTo;

    /**
     * Returns the cached identity kit, or decodes it from entry id of config group 3. Opcodes: 1
     * body part, 2 body models (a count, then ids), 3 not selectable, 40 recolours and 41
     * retextures (a count, then from/to pairs), 60 to 69 the chat-head models; 0 ends the record.
     */
    public static ModelData loadRecord(int id) {
        ModelData kit = (ModelData) cache.get((long) id);
        if (kit != null) {
            return kit;
        }

        byte[] data = defaultLoader.loadFile(3, id, null);
        kit = new ModelData();
        kit.vertexCount = -1;
        kit.headModels = new int[] {-1, -1, -1, -1, -1};
        if (data != null) {
            Reader buffer = new Reader(data);

            while (true) {
                int opcode = buffer.readUnsignedByte();
                if (opcode == 0) {
                    break;
                }

                if (opcode == 1) {
                    kit.vertexCount = buffer.readUnsignedByte();
                } else if (opcode == 2) {
                    int count = buffer.readUnsignedByte();
                    kit.modelIds = new int[count];

                    for (int i = 0; i < count; ++i) {
                        kit.modelIds[i] = buffer.readUnsignedShort();
                    }
                } else if (opcode == 3) {
                    kit.hasAlpha = true;
                } else if (opcode == 40) {
                    int count = buffer.readUnsignedByte();
                    kit.recolorFrom = new short[count];
                    kit.recolorTo = new short[count];

                    for (int i = 0; i < count; ++i) {
                        kit.recolorFrom[i] = (short) buffer.readUnsignedShort();
                        kit.recolorTo[i] = (short) buffer.readUnsignedShort();
                    }
                } else if (opcode == 41) {
                    int count = buffer.readUnsignedByte();
                    kit.retextureFrom = new short[count];
                    kit.retextureTo = new short[count];

                    for (int i = 0; i < count; ++i) {
                        kit.retextureFrom[i] = (short) buffer.readUnsignedShort();
                        kit.retextureTo[i] = (short) buffer.readUnsignedShort();
                    }
                } else if (opcode >= 60 && opcode < 70) {
                    kit.headModels[opcode - 60] = buffer.readUnsignedShort();
                }
            }
        }

        cache.put(kit, (long) id);
        return kit;
    }
}
