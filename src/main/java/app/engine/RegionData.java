package app.engine;

/**
 * Holds regions with their count. The statics are the player list, shared by every instance.
 */
public final class RegionData {

   /*
    * The player list, decoded by RegionLoader.decodeLocs, HttpMethod.readPlayerUpdate and
    * EntitySync.readEntityUpdate. indices holds the count ids of the players present, hiddenIds the
    * hiddenCount ids of the rest; flags holds per id bit 1 (skipped last packet, so read in the
    * second pass) and bit 2 (skipped in this packet). updateIds lists the ids whose update blocks
    * follow the bit passes.
    */
   /**
    * The second definition cache that ScriptOpcodes.resetCaches empties beside
    * DecodeTables.varTypes.
    */
   public static VarTypeCache typeCache;
   public static int count;
   public static final int[] indices = new int[2048];
   public static int hiddenCount;
   public static final int[] hiddenIds = new int[2048];
   public static final byte[] flags = new byte[2048];
   public static int updateCount;
   public static final int[] updateIds = new int[2048];
   // What a player who leaves the list leaves behind: its packed plane and region, its ids and
   // flags, its appearance block and its movement gait, used again when it comes back.
   public static final int[] packedPositions = new int[2048];
   public static final int[] entityIds = new int[2048];
   public static final int[] entityFlags = new int[2048];
   public static final Reader[] buffers = new Reader[2048];
   public static final Gait[] pathTables = new Gait[2048];
   static {
      // Walking until a player's update says otherwise (AudioResetter resets to the same).
      java.util.Arrays.fill(pathTables, Gait.NORMAL);
   }
   // Scratch buffer the public chat text is copied into before it is unpacked.
   public static final Reader buffer = new Reader(5000);
   public TrackEntry[] regions;
   public int regionCount;
}
