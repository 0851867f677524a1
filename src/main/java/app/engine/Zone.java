package app.engine;

/**
 * The constructor keeps the given coordinate arrays themselves, not copies.
 */
public final class Zone extends BaseWidget {

    public static GameState gameInstance;

    public final int originX;


    public final int originY;


    public final int[] xCoords;


    public final int[] yCoords;


    public Zone(final int x, final int y, final int[] xPoints, final int[] yPoints) {
        originX = x;
        originY = y;
        xCoords = xPoints;
        yCoords = yPoints;
    }

}
