/*
 * Shared map tables for four planes: 104 by 104 tile flag bytes, 105 by 105 light values and bit
 * masks.
 */
package app.engine;

public abstract class MapTables {
	public final static int[][][] lightTable = new int[4][105][105];
	public final static byte[][][] tileFlags = new byte[4][104][104];
	public static int scale = 99;
	public static final int[]  bits = new int[] {1, 2, 4, 8};
	public static final int[]  bitsHigh = new int[] {16, 32, 64, 128};
	/**
	 * Index i of dx and dy gives (+1,0), (0,-1), (-1,0), (0,+1), and diagDx and diagDy give the
	 * four diagonals.
	 */
	public static final int[]  dx = new int[] {1, 0, -1, 0};
	public static final int[]  dy = new int[] {0, -1, 0, 1};
	public static final int[]  diagDx = new int[] {1, -1, -1, 1};
	public static final int[]  diagDy = new int[] {-1, -1, 1, 1};
	public static int[] flatData;
	public static int[][] rows;
	/**
	 * Picked once at class load, jitterX lies in -8..8 and jitterY in -16..16.
	 */
	public  static  int jitterX = (int) (Math.random() * 17.0) - 8;
	public static int jitterY = (int) (Math.random() * 33.0) - 16;
}
