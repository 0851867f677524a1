/*
 * Loads PlaylistEntry definitions from FileLoader.scripts through a cache, and fills one 8-by-8
 * block of 64-by-64 tile arrays. readHeader must run first: decode checks the body's keys against
 * the fields it stores and sizes its planes from version. Those four keys also drive equals and
 * hashCode.
 */
package app.engine;

import app.support.Listener;
import app.engine.Cache.LruCache;

public final class ObjectRegion extends SceneNode2 {

    public static byte[][] tileData;

    public int regionX2;
    public int regionY2;
    public int tileX;
    public int tileY;

    public static PlaylistEntry loadDefinition(int i) {
        LruCache cache = PlaylistEntry.sizeLimit;
        // The key is i shifted into the high 16 bits, computed in int before widening; for i = 3
        // it is 196608.
        long key = (long) ((i << 16) + 0);
        PlaylistEntry obj = (PlaylistEntry)cache.get(key);
        if (obj != null) {
            return obj;
        }
        String fileName = String.valueOf(i);
        ArchiveStore provider = FileLoader.scripts;
        int groupId = provider.findGroup(fileName);
        // -1 means the archive has no group named by the decimal id.
        if (groupId == -1) {
            return null;
        }
        byte[] data = FileLoader.scripts.getSingleFile(groupId);
        if (data != null) {
            // Data of zero or one byte gives null and is not cached, so each later call repeats
            // the archive lookup.
            if (data.length <= 1) {
                return null;
            }
            obj = PersistentStore.parse(data);
            cache.put(obj, key);
            return obj;
        }
        return null;
    }

    @Override
    public void decode(Reader buffer) {
        // version is capped at 4 and sets how many planes the arrays get.
        this.version = Math.min(this.version, 4);
        this.underlayIds = new short[1][64][64];
        overlayTypes = new short[this.version][64][64];
        shapeTypes = new byte[this.version][64][64];
        shapeRotations = new byte[this.version][64][64];
        locationLists = new Point3[this.version][64][64][];
        int version = buffer.readUnsignedByte();
        if (version != 1) {
            throw new IllegalStateException("");
        }
        int depth = buffer.readUnsignedByte();
        int atV = buffer.readUnsignedByte();
        int wxV = buffer.readUnsignedByte();
        int wyV = buffer.readUnsignedByte();
        // A body whose keys differ from those readHeader stored is rejected.
        if (depth != this.layerCount || atV != this.depth || wxV != this.regionX2 || wyV != this.regionY2) {
            throw new IllegalStateException("");
        }
        // Tiles are read column by column at the block's offset; regionX2 = 3 and regionY2 = 5
        // cover x 24 to 31 and y 40 to 47.
        for (int xp = 0; xp < 8; xp++) {
            for (int zp = 0; zp < 8; zp++) {
                this.readTile(this.regionX2 * 8 + xp, this.regionY2 * 8 + zp, buffer);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectRegion)) {
            return false;
        }
        ObjectRegion r = (ObjectRegion) obj;
        return r.layerCount == this.layerCount && r.depth == this.depth && r.regionX2 == this.regionX2 && r.regionY2 == this.regionY2;
    }

    public void readHeader(Reader buffer) {
        // Format byte 1 marks this block type; TerrainRegion expects 0 and reads no tile or block
        // coordinates.
        int k = buffer.readUnsignedByte();
        if (k != 1) {
            throw new IllegalStateException("");
        }
        this.flags = buffer.readUnsignedByte();
        this.version = buffer.readUnsignedByte();
        this.originX = buffer.readUnsignedShort();
        this.originY = buffer.readUnsignedShort();
        this.tileX = buffer.readUnsignedByte();
        this.tileY = buffer.readUnsignedByte();
        this.layerCount = buffer.readUnsignedShort();
        this.depth = buffer.readUnsignedShort();
        this.regionX2 = buffer.readUnsignedByte();
        this.regionY2 = buffer.readUnsignedByte();
        this.regionX = buffer.readSmartOrNegOne();
        this.regionY = buffer.readSmartOrNegOne();
    }

    @Override
    public int hashCode() {
        // Each key takes one byte; values above 255 spill into the next field's bits, which only
        // adds collisions because equals compares full values.
        return this.layerCount << 0 | this.depth << 8 | this.regionX2 << 16 | this.regionY2 << 24;
    }
}
