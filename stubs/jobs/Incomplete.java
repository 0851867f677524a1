// Stand-in for the outside coroutine runtime's marker of a job state that has not finished yet.
package jobs;

public interface Incomplete {
}
