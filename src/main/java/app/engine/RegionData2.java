package app.engine;

/**
 * This class holds a group table read from a byte buffer, optionally followed by skeletons.
 */
public final class RegionData2 extends LinkedNode {

    public final int regionId;
    public final int groupCount;
    public final int[] groupIds;
    public final int[][] groupMembers;
    public final BuildType extraData;

    public RegionData2(int regionId, byte[] data) {
        this.regionId = regionId;
        Reader buf = new Reader(data);
        // The layout is a count byte, then all group ids, then all group sizes, then the members,
        // all as unsigned bytes, so each value is 0..255. For example, the bytes 2,5,9,1,3,7,1,2,3
        // give ids 5 and 9 with members {7} and {1,2,3}.
        groupCount = buf.readUnsignedByte();
        groupIds = new int[groupCount];
        groupMembers = new int[groupCount][];
        int i;
        for (i = 0; i < groupCount; i++) {
            groupIds[i] = buf.readUnsignedByte();
        }
        for (i = 0; i < groupCount; i++) {
            groupMembers[i] = new int[buf.readUnsignedByte()];
        }
        for (i = 0; i < groupCount; i++) {
            for (int j = 0; j < groupMembers[i].length; j++)
                groupMembers[i][j] = buf.readUnsignedByte();
        }

        // Optional trailing skeleton data
        if (buf.position < buf.data.length) {
            // A count of 0 leaves extraData null, the same result as having no trailing data.
            i = buf.readUnsignedShort();
            if (i > 0) {
                BuildType ex = new BuildType();
                ex.label = new Skeleton[i];
                ex.id = buf.readUnsignedByte();
                for (int s = 0; s < ((Skeleton[]) ex.label).length; s++) {
                    Skeleton sk = new Skeleton(ex.id, buf);
                    ((Skeleton[]) ex.label)[s] = sk;
                }
                // Parents are linked only after every skeleton is read, so one skeleton can point
                // to a later one. A negative boneCount means no parent.
                for (i = 0; i < ((Skeleton[]) ex.label).length; i++) {
                    Skeleton sk = ((Skeleton[]) ex.label)[i];
                    int idx = sk.boneCount;
                    if (idx >= 0) {
                        sk.parent = ((Skeleton[]) ex.label)[idx];
                    }
                }
                extraData = ex;
                return;
            }
        }
        extraData = null;
    }

    public static FileLoader createLoader(int archiveIndex, boolean firstOption, boolean secondOption) {
        RandomAccessBuffer dataFile = DecodeTables.mainDataFile;
        // Without an open data file, the loader gets a null block cache.
        BlockCache blockCache = dataFile != null ? new BlockCache(archiveIndex, dataFile, DecodeTables.indexFiles[archiveIndex],
                1000000) : null;
        return new FileLoader(blockCache, DecodeTables.fileStore, WorldMapSectionType.typeRegistry, archiveIndex,
                firstOption,
                secondOption, false, false);
    }

}
