package app.engine;

import runtime.ops.OpcodeTask;

/**
 * Target mode: an element's use or cast option picked (menu action 25, or the element's key slot
 * 10) makes the menu offer only "verb name -> target" entries on the targets its mask allows,
 * until AudioResetter.finishPendingLoad ends the mode.
 */
public final class ExamineMenu {

    /**
     * Starts target mode for child of interface group: the element's target-enter script runs,
     * targets (bits 11 to 16 of its click mask) become DownloadResult.flags for the menu builders,
     * and itemId is kept in GameState.targetIndex. The caller sets the verb and name.
     */
    public static void show(int group, int child, int targets, int itemId) {
        Element element = SoundSystem.sceneManager.getChild(group, child);
        if (element != null && element.glyphs != null) {
            ScriptEvent event = new ScriptEvent();
            event.script = element;
            event.args = element.glyphs;
            OpcodeTask.renderTile(event, 500000, 475000);
        }

        GameState.targetMode = true;
        DownloadResult.flags = targets;
        // The use/cast packets (menu actions 15, 47, 58, ...) send the picked element under
        // these names.
        DecodeTables.key = group;
        GameState.targetSlot = child;
        GameState.targetIndex = itemId;
        ViewRefresher.refresh(element);
    }
}
