package engine;

/**
 * The app's files folder (Context.getFilesDir), set by CacheServiceFactory.setupCacheDirectories:
 * it holds the cache location file, random.dat and the fallback cache folder.
 */
public final class ChildViewHost {
    public static String filesPath;
}
