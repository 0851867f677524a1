package app.engine;

/**
 * One queued run of a client script: the handler's args (args[0] is the script id, or for
 * priorities 10 to 17 an object reference), the component it fires on, and the values its
 * placeholder arguments are replaced with when Rect2.runScript fills the locals.
 */
public final class ScriptEvent extends LinkedNode {

    /** The handler's arguments; see Rect2.runScript for the placeholder values. */
    public Object[] args;

    /** The component the event fires on (its id and child index fill two placeholders). */
    public Element script;

    /** The drag target, when the event is a drop. */
    public Element nextScript;

    /** Mouse x relative to the component. */
    public int slotG;

    /** Mouse y relative to the component. */
    public int slotH;

    /** The chosen menu op index. */
    public int slotI;

    public int keyCode;

    public int keyChar;

    /** The chosen menu op text, put in place of "event_opbase". */
    public String label;

    /** How many scripts deep the run starts; a trigger from depth 10 or more throws. */
    public int depth;

    /** 10 to 17 pick the script from the object in args[0]; see OpcodeTask.renderTile. */
    public int priority;

    /** Dropped by the interface pass when its component goes away. */
    public boolean sticky;

    public ScriptEvent() {
    }
}
