// Stand-in for the outside coroutine runtime's job: getState() is its current state object, an
// Incomplete while it runs, a Failure when it failed, else its result.
package jobs;

public interface JobHolder {
    Object getState();
}
