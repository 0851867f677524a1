/*
 * Stores two final ints and two int arrays from its constructor; the static gameInstance is set by
 * GameLoop.init and gives frames their activity.
 */
package app.engine;

public final class Zone extends BaseWidget {

    public static GameState gameInstance;

    public final int width;


    public final int height;


    public final int[] lineWidths;


    public final int[] lineStarts;


    public Zone(final int x, final int y, final int[] xPoints, final int[] yPoints) {
        width = x;
        height = y;
        lineWidths = xPoints;
        lineStarts = yPoints;
    }

}
