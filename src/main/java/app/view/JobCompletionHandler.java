/*
 * Forwards a job's outcome into the task held by a FutureHolder. A CancellationException cancels
 * the task, any other throwable completes it exceptionally, and a null argument means success, so
 * the job's state is read and passed on as the result. Each path first sets future0 to true. Only
 * when the task accepts the outcome does it clear tag, future and cancellationFuture. The success
 * path must run after the job has finished, because an Incomplete state throws.
 */
package app.view;

import callbacks.Callback;

import lambdas.Lambda;

import jobs.Failure;
import jobs.Incomplete;
import jobs.JobHolder;
import jobs.Wrapper;

import java.util.concurrent.CancellationException;

import futures.FutureHolder;
import futures.FutureNode;

public final class JobCompletionHandler extends Lambda implements Callback {
    public final FutureHolder future;
    public final JobHolder job;

    public JobCompletionHandler(FutureHolder future, JobHolder job) {
        super(1);
        this.future = future;
        this.job = job;
    }

    @Override
    public final Object invoke(Object obj) {
        // The argument is the completion cause; null means the job ended without a throwable.
        Throwable th = (Throwable) obj;
        FutureHolder futureHolder = this.future;
        if (th != null) {
            if (th instanceof CancellationException) {
                futureHolder.future0 = true;
                FutureNode valueType3 = futureHolder.future;
                // The holder's references are dropped only when cancel reports that it took
                // effect; otherwise they stay set.
                if (valueType3 != null && valueType3.task0.cancel(true)) {
                    futureHolder.tag = null;
                    futureHolder.future = null;
                    futureHolder.cancellationFuture = null;
                }
            } else {
                futureHolder.future0 = true;
                FutureNode valueType32 = futureHolder.future;
                if (valueType32 != null && valueType32.task0.completeExceptionally(th)) {
                    futureHolder.tag = null;
                    futureHolder.future = null;
                    futureHolder.cancellationFuture = null;
                }
            }
        } else {
            Object jobHolder$State = this.job.getState();
            if (jobHolder$State instanceof Incomplete) {
                throw new IllegalStateException("This job has not completed yet");
            }
            // A Failure state rethrows its stored cause rather than delivering it to the task.
            if (jobHolder$State instanceof Failure) {
                throw rethrowUnchecked(((Failure) jobHolder$State).cause);
            }
            // A Wrapper that carries an Incomplete is unwrapped so the task receives that inner
            // value; every other state is passed on as it stands.
            Wrapper wrapper = jobHolder$State instanceof Wrapper ? (Wrapper) jobHolder$State : null;
            Incomplete incomplete = wrapper == null ? null : wrapper.incomplete;
            if (incomplete != null) {
                jobHolder$State = incomplete;
            }
            futureHolder.future0 = true;
            FutureNode valueType33 = futureHolder.future;
            if (valueType33 != null && valueType33.task0.complete(jobHolder$State)) {
                futureHolder.tag = null;
                futureHolder.future = null;
                futureHolder.cancellationFuture = null;
            }
        }
        return z2.f.c;
    }

    // Rethrows the stored failure cause as is, without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
