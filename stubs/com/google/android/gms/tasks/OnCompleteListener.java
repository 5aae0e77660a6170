// Stand-in for Play services' task completion listener: called with the task once it is complete.
package com.google.android.gms.tasks;

/** Receives a task once it has completed, failed or been cancelled. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
