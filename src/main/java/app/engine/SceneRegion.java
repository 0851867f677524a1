/*
 * Holds a tile area with its size and offset, a head and tail TransformNode and a tag; its only
 * method joins character sequences into one string.
 */
package app.engine;

public final class SceneRegion {
    public int tileX;
    public int tileY;
    public int width;
    public int height;
    public int offset;
    public TransformNode head;
    public TransformNode tail;
    public long tag;
    public int size;

    /**
     * Joins count entries starting at start and writes null entries as "null". The first pass
     * sizes the builder at 4 per null, so it never grows: ["ab", null] gives "abnull" in a builder
     * of capacity 6.
     */
    public static String joinSequences(CharSequence[] sequences, int start, int count) {
        if (count == 0) {
            return "";
        } else if (count == 1) {
            return sequences[start] != null ? sequences[start].toString() : "null";
        } else {
            int length = start + count;
            int size = 0;

            for (int i = start; i < length; i++) {
                CharSequence sequence = sequences[i];
                if (sequence == null) {
                    size += 4;
                } else {
                    size += sequence.length();
                }
            }

            StringBuilder sb = new StringBuilder(size);

            for (int i = start; i < length; ++i) {
                CharSequence sequence = sequences[i];
                if (sequence == null) {
                    sb.append("null");
                } else {
                    sb.append(sequence);
                }
            }

            return sb.toString();
        }
    }

}
