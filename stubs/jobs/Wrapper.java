// Stand-in for the outside coroutine runtime's box around a finished job's value when that
// value is itself an Incomplete (so it is not mistaken for a running state).
package jobs;

public final class Wrapper {
    public final Incomplete incomplete;

    public Wrapper(Incomplete incomplete) {
        this.incomplete = incomplete;
    }
}
