package app.engine;

/**
 * Holders the interface code shares.
 */
public final class Widgets {

    /**
     * The address downloads of the interfaces: the world list (CharsetTable.canSubmit), the
     * kind-11 documents and their images (ops 1130 and 1150, SceneNode2) and the images of
     * elements with a cache URL (Element.loadImage). ClientReset makes a new queue on each reset
     * and stops the old one, as GameState does when the client ends.
     */
    public static final class Layout {
        public static RequestQueue requestQueue;

        /**
         * The hint arrow sprites (0 over a tile or an NPC, 1 over a player; PlayerAppearance,
         * SceneRenderer), let go of by the full client reset (ClientReset).
         */
        public static Pixmap[] layoutCache;
    }
}
