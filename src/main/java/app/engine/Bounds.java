package app.engine;

/**
 * An interface action a script asked for (ops 1928 and 2928): minX is the action (1 to 10), minY
 * the element id, maxX its child index and maxY its item. The interpreter keeps them in
 * RegionLoader.pendingList and sends them with HslColor.sendAction once the script ends.
 */
public final class Bounds {
    public final int minX;
    public final int minY;
    public final int maxX;
    public final int maxY;

    public Bounds(int minX, int minY, int maxX, int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
