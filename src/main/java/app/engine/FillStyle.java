package app.engine;

/**
 * How a filled rectangle element (kind 3) is drawn: SOLID in its colour, PATTERN_A as a gradient
 * from its colour to its active colour, PATTERN_B as a vertical gradient whose opacity also fades
 * from top to bottom. Script op 1125 picks one by id.
 */
public final class FillStyle implements Indexed {

    public static final FillStyle SOLID = new FillStyle(0);

    public static final FillStyle PATTERN_A = new FillStyle(1);

    public static final FillStyle PATTERN_B = new FillStyle(2);

    public final int id;

    public FillStyle(int id) {
        this.id = id;
    }

    @Override
    public final int getIndex() {
        return this.id;
    }
}
