// Stand-in for the outside coroutine runtime's state of a job that ended with an exception.
package jobs;

public class Failure {
    public final Throwable cause;

    public Failure(Throwable cause) {
        this.cause = cause;
    }

    @Override
    public String toString() {
        return "Failure[" + cause + "]";
    }
}
