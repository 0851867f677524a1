package app.engine;

import client.cache.CacheServiceFactory;

/**
 * Tells an editable text element's scripts that its editor changed: kind 0 is made for the
 * selection (TextEditor.scrollHandler) and kind 1 for the text (TextEditor.changeListener). Each
 * queues the handler that script ops 1437 and 1439 set, in that order.
 */
public final class ChangeListener {

    /** The world list's right page arrow (WorldSelectScreen loads it). */
    public static SpriteRasteriser rightArrow;

    public final Element element;

    public final int kind;

    public ChangeListener(Element element, int kind) {
        this.element = element;
        this.kind = kind;
    }

    /** Queues the element's handler for this kind, when one is set. */
    public final void onChanged() {
        CacheServiceFactory handlers = this.element.cacheFactory;
        if (handlers == null) {
            return;
        }

        Object[] args = (Object[]) (this.kind == 0 ? handlers.threadProvider : handlers.cacheProvider);
        if (args != null) {
            ScriptEvent event = new ScriptEvent();
            event.script = this.element;
            event.args = args;
            GameState.events.addLast(event);
        }
    }
}
