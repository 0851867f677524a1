package app.engine;

/**
 * Marks interface elements for drawing again after a script op or a load changed them.
 */
public final class ViewRefresher {

    private ViewRefresher() {
    }

    /**
     * Marks the bounds slot the element was drawn into this cycle, so that slot is drawn again.
     * An element not drawn this cycle has no valid slot and is left alone.
     */
    public static void refresh(Element element) {
        if (element != null && element.lastDrawCycle == GameState.cycle) {
            GameState.dirtyFlags[element.boundsIndex] = true;
        }
    }

    /**
     * Script ops 3200 to 3299. Nothing in the program shows what any op of this range does (no
     * setter elsewhere mirrors one, and no caller or comment names one), so every op answers 2
     * (not handled, which aborts the script), as the dispatcher does for 3700 and 6900 to 7100.
     */
    public static int runViewOp(int op) {
        return 2;
    }
}
