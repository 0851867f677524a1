/*
 * Decodes an entry update in one of two wire layouts, chosen by mode, and writes it into an
 * ItemDefinition's entry at index when rendered. read and render go together: render uses the
 * index, kind, value and text that read stored. Static helpers compute a charset-based string
 * hash, open the login keyboard or refresh the view, and forward a script event to
 * OpcodeTask.renderTile.
 */
package app.engine;

import com.vallafen.mobile.VallafenActivity;
import runtime.ops.OpcodeTask;
import ui.ActivityTask;

public final class TextOption extends Widget {
    public static int clickCount;

    public final int mode;

    public byte kind;

    public int value;

    public int index;

    public String text;

    public TextOption(final int mode) {
        this.mode = mode;
    }

    public static int hashString(final String string) {
        int hash = 0;
        int length = string.length();

        for (int i = 0; i < length; ++i) {
            // (hash << 5) - hash is hash * 31, applied to charset indices rather than raw chars,
            // and overflow wraps. For example, a two-character string hashes to 31 * index(first)
            // + index(second).
            hash = (hash << 5) - hash + CharsetTable.charIndex(string.charAt(i));
        }

        return hash;
    }

    static public void openKeyboard() {
        // Remember mode 1 needs both the saved-login flag and a non-empty saved username; anything
        // else gives 0.
        if (GameState.hasSavedLogin && DataDirectory.savedUsername != null && DataDirectory.savedUsername.length() > 0) {
            DataDirectory.rememberMode = 1;
        } else {
            DataDirectory.rememberMode = 0;
        }

        // Mode 0 posts an ActivityTask to the UI thread, while mode 1 calls updateView directly.
        if (DataDirectory.rememberMode == 0) {
            VallafenActivity activity = Zone.gameInstance.activity;
            activity.runOnUiThread(new ActivityTask(activity, 0));
        } else {
            Zone.gameInstance.activity.updateView();
        }
    }

    public static void setRegion(final ScriptEvent runenv) {
        OpcodeTask.renderTile(runenv, 500000, 475000);
    }

    @Override
    public final void read(final Reader stream) {
        switch (mode) {
            case 0:
                index = stream.readUnsignedShort();
                kind = stream.readByte();
                value = stream.readUnsignedShort();
                stream.readLong();
                text = stream.readCString();
                break;
            // Any nonzero mode adds one leading and one trailing unsigned byte, and both are
            // discarded.
            default:
                stream.readUnsignedByte();
                index = stream.readUnsignedShort();
                kind = stream.readByte();
                value = stream.readUnsignedShort();
                stream.readLong();
                text = stream.readCString();
                stream.readUnsignedByte();
                break;
        }
    }

    @Override
    public final void render(final ItemDefinition out) {
        ConfigEntry entry;
        switch (mode) {
            case 0:
                // entries must be non-null and index must be within it; otherwise get throws. The
                // label is always replaced with a new DisplayName.
                entry = (ConfigEntry) out.entries.get(index);
                entry.kind = kind;
                entry.value = value;
                entry.label = new DisplayName(text);
                break;
            default:
                entry = (ConfigEntry) out.entries.get(index);
                entry.kind = kind;
                entry.value = value;
                entry.label = new DisplayName(text);
                break;
        }
    }
}
