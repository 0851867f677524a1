/*
 * Applies a mode-dependent edit to a codepoint array. It then hands the edited array to the sink,
 * together with BaseSorter.select over BaseSorter.limit of its used length.
 */
package layout;

import pipeline.Sink;
import sorting.BaseSorter;

public final class ReorderStep extends BaseSorter {
    public final int mode;

    public ReorderStep(int mode) {
        this.mode = mode;
    }

    // Mode 0 decrements every second entry; other modes first keep only the entries
    // where the running sign balance reaches or leaves zero.
    @Override
    public final void apply(Sink sink, int[] codepoints, int[] signs, int length) {
        switch (mode) {
            case 0:
                // Mode 0 edits the caller's array in place.
                for (int index = 1; index < length; index += 2) {
                    codepoints[index]--;
                }
                sink.accept(codepoints, BaseSorter.select(codepoints, BaseSorter.limit(codepoints, length)));
                return;
            default: {
                // The loop never writes at index 0, because the balance there is plus or minus one
                // while groupStarted is still true. So at most length entries are written, and
                // length must be at least 1 for the first write.
                var collapsedCodepoints = new int[length];
                int writeIndex = 0;
                int balance = 0;
                boolean groupStarted = true;

                collapsedCodepoints[writeIndex++] = codepoints[0];
                // Example: signs +, -, +, - give balances 1, 0, 1, 0 and keep codepoints 0, 1, 2
                // and 3, while +, +, -, - keep only 0 and 3.
                for (int index = 0; index < length; index++) {
                    balance += signs[index] > 0 ? 1 : -1;
                    if (balance == 0) {
                        collapsedCodepoints[writeIndex++] = codepoints[index];
                        groupStarted = false;
                    } else if (!groupStarted) {
                        collapsedCodepoints[writeIndex++] = codepoints[index];
                        groupStarted = true;
                    }
                }
                for (int index = 1; index < writeIndex; index += 2) {
                    collapsedCodepoints[index]--;
                }
                sink.accept(collapsedCodepoints, BaseSorter.select(collapsedCodepoints, BaseSorter.limit(collapsedCodepoints, writeIndex)));
                return;
            }
        }
    }
}
