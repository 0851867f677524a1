package app.engine;

/**
 * Holds regions with their count. sharedOffsets is static and shared by every instance.
 */
public final class RegionData {

   public static int[] sharedOffsets;
   public TrackEntry[] regions;
   public int regionCount;
}
