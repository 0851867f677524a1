/*
 * Category values pair an id, returned as the Indexed index, with a count; static helpers push an
 * element's frame and size through DownloadResult.update, and quicksort string keys together with
 * a parallel short array.
 */
package app.engine;

public final class Category implements Indexed {

    public static final Category NONE = new Category(0, 0);
    public static final Category FIRST = new Category(1, 9);
    public static final Category SECOND = new Category(2, 3);
    public static final Category THIRD = new Category(3, 6);
    public static final Category FOURTH = new Category(4, 1);
    public static final Category FIFTH = new Category(5, 3);

    public final int id;
    public final int count;

    /**
     * The weight argument is kept in count.
     */
    public Category(int id, int weight) {
        this.id = id;
        this.count = weight;
    }

    public final static void updateLinked(Element[] components, Element component, boolean forward) {
        // A zero tile count falls back to padding: tilesWide 0 with paddingTop 12 gives width 12,
        // and height uses paddingRight the same way.
        int width = component.tilesWide != 0 ? component.tilesWide : component.paddingTop;
        int height = component.tilesHigh != 0 ? component.tilesHigh : component.paddingRight;

        DownloadResult.update(components, component.lastFrame, width, height, forward);

        if (component.subElements != null)
            DownloadResult.update(component.subElements, component.lastFrame, width, height, forward);

        // The open interface for this element's lastFrame gives a child set id in its width field;
        // that set must load before its elements are updated with frame -1.
        IdSequence sequence = (IdSequence) GameState.openInterfaces.get(component.lastFrame);

        if (sequence != null) {
            int childSetId = sequence.width;
            FileLoader archive = ModelDefinition.archive;
            if (SoundSystem.sceneManager.ensureLoaded(childSetId))
                DownloadResult.update(
                        SoundSystem.sceneManager.elements[childSetId],
                        -1, width, height, forward);
        }

    }

    /**
     * Sorts keys[start..end] inclusive in place, repeating every swap in codes so each code stays
     * with its key; the middle index is the pivot, e.g. start 0 and end 4 pick index 2, which is
     * moved to end.
     */
    public static void sortByName(String[] keys, short[] codes, int start, int end) {
        if (start < end) {
            int midPos = (end + start) / 2;
            String midValue = keys[midPos];
            keys[midPos] = keys[end];
            keys[end] = midValue;
            short codeValue;
            codeValue = codes[midPos];
            codes[midPos] = codes[end];
            codes[end] = codeValue;

            int i = start;

            for (int j = start; j < end; j++) {
                if (midValue == null || keys[j] != null && keys[j].compareTo(midValue) < (j & 1)) {
                    String mem1 = keys[j];
                    keys[j] = keys[i];
                    keys[i] = mem1;
                    short code = codes[j];
                    codes[j] = codes[i];
                    codes[i] = code;
                    i++;
                }
            }

            // The pivot lands at i between both parts, which are then sorted without it.
            keys[end] = keys[i];
            keys[i] = midValue;
            codes[end] = codes[i];
            codes[i] = codeValue;
            sortByName(keys, codes, start, i - 1);
            sortByName(keys, codes, i + 1, end);
        }
    }

    @Override
    public int getIndex() {
        return id;
    }
}
