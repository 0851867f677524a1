package app.engine;

/**
 * What TextDocument.insert returns: the index the caret moves to after the inserted text.
 */
public final class InsertResult {

    public final int caretIndex;

    /** The result's kind; TextDocument.insert always gives 4. */
    public final int kind;

    public InsertResult(int caretIndex, int kind) {
        this.caretIndex = caretIndex;
        this.kind = kind;
    }
}
