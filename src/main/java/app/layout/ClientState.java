package app.layout;

/**
 * One saved call frame of the script interpreter: Rect2.runScript pushes the caller's script,
 * pc and locals here on a call (op 40) and takes them back on a return (op 21).
 */
public final class ClientState {

    /** How many references the frame keeps: the script and its two local arrays. */
    public final int size;

    /** The frame's kind; 0 for a script call. */
    public final byte kind;

    /** The calling script (a PlaylistEntry). */
    public Object script;

    /** The index of the call op in the calling script. */
    public int pc;

    /** The caller's int locals (an int[]). */
    public Object intLocals;

    /** The caller's string locals (a String[]). */
    public Object stringLocals;

    public ClientState(int size, byte kind) {
        this.size = size;
        this.kind = kind;
    }
}
