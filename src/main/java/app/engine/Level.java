/*
 * Seventeen fixed instances pair an index from 0 to 16 with an offset. getIndex exposes the index
 * to code that works with Indexed values, and the offset is read directly from the field.
 */
package app.engine;

/**
 * A fixed value pairing an ordering index with an offset.
 */
public final class Level implements Indexed {
    /**
     * Starts null, and nothing in this class assigns it.
     */
    public static SpriteSlot sharedInstance;

    /**
     * Offsets are index - 1 for LEVEL_0 to LEVEL_9, giving -1 to 8; index - 10 for LEVEL_10 to
     * LEVEL_15, giving 0 to 5; and 0 for LEVEL_16. Several offsets therefore repeat across levels,
     * while every index is distinct.
     */
    public static final app.engine.Level LEVEL_0 = new app.engine.Level(0, -1);
    public static final app.engine.Level LEVEL_1 = new app.engine.Level(1, 0);
    public static final app.engine.Level LEVEL_2 = new app.engine.Level(2, 1);
    public static final app.engine.Level LEVEL_3 = new app.engine.Level(3, 2);
    public static final app.engine.Level LEVEL_4 = new app.engine.Level(4, 3);
    public static final app.engine.Level LEVEL_5 = new app.engine.Level(5, 4);
    public static final app.engine.Level LEVEL_6 = new app.engine.Level(6, 5);
    public static final app.engine.Level LEVEL_7 = new app.engine.Level(7, 6);
    public static final app.engine.Level LEVEL_8 = new app.engine.Level(8, 7);
    public static final app.engine.Level LEVEL_9 = new app.engine.Level(9, 8);
    public static final app.engine.Level LEVEL_10 = new app.engine.Level(10, 0);
    public static final app.engine.Level LEVEL_11 = new app.engine.Level(11, 1);
    public static final app.engine.Level LEVEL_12 = new app.engine.Level(12, 2);
    public static final app.engine.Level LEVEL_13 = new app.engine.Level(13, 3);
    public static final app.engine.Level LEVEL_14 = new app.engine.Level(14, 4);
    public static final app.engine.Level LEVEL_15 = new app.engine.Level(15, 5);
    public static final app.engine.Level LEVEL_16 = new app.engine.Level(16, 0);

    public final int index;

    public final int offset;

    /**
     * Constructs the level with the given index and offset.
     *
     * @param index ordering index
     * @param offset offset value
     */
    public Level(int index, int offset){
        this.index = index;
        this.offset = offset;
    }

    /**
     * Returns the ordering index.
     *
     * @return the index
     */
    @Override
    public final int getIndex(){
        return index;
    }
}
