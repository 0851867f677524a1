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
}
