/*
 * Maps coordinates between a 64-unit square region (regionX, regionY), which spans planes from
 * plane up to plane + planeCount - 1, and a 64-unit square chunk (chunkX, chunkY). readFrom fills
 * the six fields. getColors turns a region coordinate into a chunk-side pair, and getTile turns a
 * chunk coordinate back into a TilePosition on the base plane. Each returns null outside its
 * square.
 */
package app.engine;

import app.view.ViewUtils;

public final class MapRegion4 implements MapSource {

    public int plane;
    public int planeCount;
    public int regionX;
    public int regionY;
    public int chunkX;
    public int chunkY;

    @Override
    public final void setCallback(MapRegion owner) {
        // Widens the owner's bounding box so that it includes this chunk.
        if (owner.minX > chunkX) owner.minX = chunkX;
        if (owner.maxX < chunkX) owner.maxX = chunkX;
        if (owner.minY > chunkY) owner.minY = chunkY;
        if (owner.maxY < chunkY) owner.maxY = chunkY;
    }

    @Override
    public final int[] getColors(int plane, int x, int y) {
        if (!isWalkable(plane, x, y)) return null;
        int[] res = new int[2];
        res[0] = ViewUtils.computeOffset(regionX, 64, chunkX * 64, x);
        res[1] = ViewUtils.computeOffset(regionY, 64, chunkY * 64, y);
        return res;
    }

    @Override
    public final TilePosition getTile(int x, int y) {
        if (!isBlocked(x, y)) return null;
        int lx = ViewUtils.computeOffset(chunkX, 64, regionX * 64, x);
        int ly = ViewUtils.computeOffset(chunkY, 64, regionY * 64, y);
        return new TilePosition(plane, lx, ly);
    }

    @Override
    public final boolean isBlocked(int x, int y) {
        // x >> 6 gives the 64-unit square index, so x = 130 lies in square 2.
        return (x >> 6) == chunkX && (y >> 6) == chunkY;
    }

    @Override
    public final boolean isWalkable(int plane, int x, int y) {
        return plane >= this.plane && plane < this.plane + planeCount
                && (x >> 6) == regionX
                && (y >> 6) == regionY;
    }

    @Override
    public final void readFrom(Reader r) {
        // The field order must match the stream: two unsigned bytes, then four unsigned shorts.
        plane = r.readUnsignedByte();
        planeCount = r.readUnsignedByte();
        regionX = r.readUnsignedShort();
        regionY = r.readUnsignedShort();
        chunkX = r.readUnsignedShort();
        chunkY = r.readUnsignedShort();
    }
}
