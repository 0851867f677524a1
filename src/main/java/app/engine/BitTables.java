/*
 * Shared static tables, chiefly bit masks that are filled once when the class loads.
 */
package app.engine;

public abstract class BitTables {
    public static SpriteRasteriser sprite;

    public static final int[] powers = new int[32];

    public static final int[] queueX = new int[5000];

    public static final int[] queueY = new int[5000];

    static {
        int current = 2;

        for (int i = 0; i < 32; ++i) {
            // powers[i] has the low i+1 bits set: 1, 3, 7 and so on. Int overflow makes powers[30]
            // Integer.MAX_VALUE and powers[31] -1.
            powers[i] = current - 1;
            current += current;
        }
    }
}
