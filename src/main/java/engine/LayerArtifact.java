package engine;

/**
 * The names of the cache folders looked for under each of StoragePaths.roots.
 */
public final class LayerArtifact {
    public static String[] cacheFolderNames;
}
