package engine;

/**
 * The folders searched for an existing cache folder and random.dat, each followed by one of
 * LayerArtifact.cacheFolderNames.
 */
public final class StoragePaths {
    public static String[] roots;
}
