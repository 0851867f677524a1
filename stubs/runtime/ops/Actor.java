// Stand-in for the outside analytics library's result of a record look-up (kind 0 of
// OpcodeTask): the record found, or null.
package runtime.ops;

public class Actor {
    public final Object record;

    public Actor(Object record) {
        this.record = record;
    }
}
