/*
 * A plain holder of public image fields with no methods; every field stays unset until other code
 * fills it.
 */
package app.engine;

  public final class ImageState {
    /**
     * Static, so every instance and caller shares the same array.
     */
    public static int[] sharedScratch;
      public boolean[] flags;
    public int[] colors;
         public int originX;

          public int originY;
           public int limit;
            public int count;

    public int height;
      public int width;
    public int bitPosition;
    public byte bitCount;
      public byte[] buffer;
        public byte[] mask;
    public byte[][] rows;
    public int[][] tables;
    public int length;
      public int[][] weights;
    public int[][] mirror;
    public  int[]  palette;
    public int[] indexes;
public boolean[] opaque;
    public int[] offsets;
     public byte[] red;
        public byte[] green;
    public int offset;
    public byte[] data;
    public byte[] alpha;

}
