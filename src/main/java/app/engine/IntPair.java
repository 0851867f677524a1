package app.engine;

/**
 * Two values held together: a start and end index (a word or line range of a text document) or an
 * x and y position (where a text run ends).
 */
public final class IntPair {

    public final Integer first;

    public final Integer second;

    public IntPair(Integer first, Integer second) {
        this.first = first;
        this.second = second;
    }
}
