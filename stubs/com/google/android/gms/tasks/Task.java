// Stand-in for Play services' Task: an operation completed once, with a result, an exception or cancellation.
package com.google.android.gms.tasks;

/**
 * A task completed once by its caller with {@link #setResult}, {@link #setException} or
 * {@link #cancel}; completing it a second time throws.
 */
public class Task<TResult> {
    private boolean complete;
    private boolean canceled;
    private TResult result;
    private Exception exception;

    public synchronized void setResult(TResult value) {
        finish();
        result = value;
    }

    public synchronized void setException(Exception error) {
        finish();
        exception = error;
    }

    public synchronized void cancel() {
        finish();
        canceled = true;
    }

    private void finish() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
    }

    /** The failure, or null when the task succeeded, was cancelled or is still running. */
    public synchronized Exception getException() {
        return exception;
    }

    public synchronized boolean isCanceled() {
        return canceled;
    }

    /** The result of a successful task; throws for a running, failed or cancelled one. */
    public synchronized TResult getResult() {
        if (!complete) {
            throw new IllegalStateException("Task is not yet complete");
        }
        // Cancellation throws IllegalStateException in this stub, unlike Play services, which
        // throws CancellationException.
        if (canceled) {
            throw new IllegalStateException("Task was cancelled");
        }
        if (exception != null) {
            throw new RuntimeException(exception);
        }
        return result;
    }
}
