package app.engine;

import app.view.ViewUtils;
import java.net.MalformedURLException;
import java.net.URL;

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

    /** The archives of the running client by index, made by openArchives. */
    public static FileLoader[] archives;

    /**
     * Makes one archive per index (ItemComparator.entityCount of them) over the cache files and
     * the update-service queue, and hands them to the fields that read them: 0 animation frames,
     * 1 their bases, 2 config, 4 sound effects, 5 maps, 6 music, 7 models, 8 sprites, 10 the title files,
     * 12 client scripts, 14 instrument samples, 15 instrument patches; the other indexes are made
     * too. Needs the cache files (CacheServiceFactory.setupCacheDirectories) and the index store
     * (DecodeTables.fileStore). The update service is asked at the host and port of the codebase
     * address, 43594 when it names no port, with GameState.versionMajor as the revision.
     */
    public static void openArchives() {
        RangeStreamEncoder queue = WorldMapSectionType.typeRegistry;
        try {
            URL base = new URL(PriorityEntry.codeBase);
            queue.host = base.getHost();
            queue.port = base.getPort() != -1 ? base.getPort() : 43594;
        } catch (MalformedURLException e) {
            queue.host = null;
        }

        queue.revision = GameState.versionMajor;
        archives = new FileLoader[ItemComparator.entityCount];
        for (int i = 0; i < archives.length; ++i) {
            archives[i] = createLoader(i, false, true);
        }

        PathState.primaryCache = archives[0];
        PathState.secondaryCache = archives[1];
        FileLoader config = archives[2];
        CompressionUtil.bufferCache = config;
        ModelDefinition.archive = config;
        ObjectDefinition.sequenceStore = config;
        ImageCache.secondaryCache = config;
        PathState.loader = config;
        ElementState.store = config;
        GraphicDefinition.modelLoader = config;
        TileSettings.defaultSettings = config;
        BitMaskTable.cacheA = config;
        ModelData.defaultLoader = config;
        OverlayDefinition.archive = config;
        PolynomialRoots.archive = config;
        SoundSystem.fileLoader = config;
        StyledElement.regularFont = config;
        Base37.mainStore = config;
        WorldSelectScreen.archive = config;
        MinimapRegion.region = config;
        Language.defaultLocale = archives[4];
        MapRegion3.planeLink = archives[5];
        ValueType.pendingFile = archives[6];
        FileLoader models = archives[7];
        ObjectDefinition.modelStore = models;
        ItemType.modelArchive = models;
        ModelData.fallbackLoader = models;
        SongSwap.gameState = models;
        GraphicDefinition.instanceLoader = models;
        SortComparator2.cache = archives[8];
        ScriptCommands.context = archives[8];
        // The hitsplats' sprites and their font: glyph sprites here, metrics in archive 13.
        Base37.modelStore = archives[8];
        Base37.spriteStore = archives[13];
        // The map elements' sprites (their definitions are decoded from config: GameObject.load).
        GameObject.archive = archives[8];
        ViewUtils.screenState = archives[10];
        FileLoader.scripts = archives[12];
        ItemComparator.setSources(archives[4], archives[14]);
        ResourceRegistry.patchLoader = archives[15];
        // The world map: its areas, its squares' tile data and their ground images.
        WorldMapState.areas = archives[18];
        WorldMapState.squares = archives[19];
        WorldMapState.ground = archives[20];
    }

    /**
     * How far the archives have come, 0 to 100: the mean of their getAvailablePercent (100 once
     * an archive has its index and has checked its groups on disk).
     */
    public static int archiveProgress() {
        if (archives == null || archives.length == 0) {
            return 0;
        }

        int total = 0;
        for (int i = 0; i < archives.length; ++i) {
            total += archives[i].getAvailablePercent();
        }

        return total / archives.length;
    }

    /**
     * The game-data work of one client cycle: the update-service connection (requests and
     * replies) and the disk reads that have finished.
     */
    public static void processArchives(boolean loggedIn) {
        WorldMapSectionType.typeRegistry.maintain(loggedIn);
        LoaderThread.drainFinished();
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
