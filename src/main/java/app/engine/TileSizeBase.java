/*
 * Counts the data files a FileLoader offers: every primary and secondary name, plus each tertiary
 * name whose group findGroup finds (not -1). Also holds a shared LruCache.
 */
package app.engine;

import app.engine.Cache.LruCache;

public abstract class TileSizeBase extends BaseWidget
{
    public static int countFiles(FileLoader archive)
    {
        int count = DataDirectory.primaryNames.length + DataDirectory.secondaryNames.length;
        String extras[] = DataDirectory.tertiaryNames;
        for (int i = 0; i < extras.length; i++)
            if (archive.findGroup(extras[i]) != -1)
                count++;

        return count;
    }

    public static final LruCache tileSize = new LruCache(64, 2);

}
