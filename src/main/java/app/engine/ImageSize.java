/*
 * Holds an immutable width and height pair; loading the class sets NONE_INDEX to 0 and sorts seven
 * square sizes, 8 to 128, with SortComparator in mode 4.
 */
package app.engine;

import java.util.Arrays;

public final class ImageSize {

    public static final int NONE_INDEX;

    public final int width, height;

    public ImageSize(int w, int h) {
        width = w;
        height = h;
    }

    static {
        NONE_INDEX = 0;
        ImageSize[] initializer = new ImageSize[]{
                new ImageSize(8, 8),
                new ImageSize(16, 16),
                new ImageSize(128, 128),
                new ImageSize(32, 32),
                new ImageSize(96, 96),
                new ImageSize(48, 48),
                new ImageSize(64, 64)
        };

        Arrays.sort(initializer, new SortComparator(4));
    }
}
