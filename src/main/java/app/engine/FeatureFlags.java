package app.engine;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The cache folder's file table: TlsTransport.openCacheFile hands out files of baseDirectory once
 * initialized is set (CacheServiceFactory.setupCacheDirectories sets both) and remembers each in
 * openedFiles. Also holds two flags the client cycle reads.
 */
public final class FeatureFlags {
	public static File baseDirectory;
	public static boolean initialized = false;
	public static final Hashtable<String, File> openedFiles = new Hashtable<String, File>(16);
	public static boolean enabled = false;
	/** Emptied by ClientReset.resetState. */
	public static final HashMap flags = new HashMap();
}
