package dispatch;

import app.runnables.TaskRunnable;
import dispatchers.TaskDispatcher;
import java.util.ArrayDeque;

/**
 * Runs tasks on delegate with at most parallelism of them at a time. Tasks are queued, and each
 * worker (a TaskRunnable of kind 2) takes them from the queue until it is empty.
 */
public final class BoundedDispatcher implements TaskDispatcher {
    public final TaskDispatcher delegate;
    private final int parallelism;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private int workers;

    public BoundedDispatcher(TaskDispatcher delegate, int parallelism) {
        this.delegate = delegate;
        this.parallelism = parallelism;
    }

    /** Queues the task and starts a worker for it while fewer than parallelism are running. */
    @Override
    public void dispatch(Object context, Runnable task) {
        synchronized (queue) {
            queue.add(task);
            // At the limit the task waits in the queue for a running worker to take it.
            if (workers >= parallelism) {
                return;
            }
            workers++;
        }
        // Taken outside the lock, so another worker may already have taken this task; first can
        // differ or be null.
        Runnable first = nextTask();
        // Null means the queue emptied in the meantime and nextTask has already counted this
        // worker out.
        if (first != null) {
            delegate.dispatch(this, new TaskRunnable(2, first, this));
        }
    }

    /**
     * The next queued task for a worker. When the queue is empty the worker is counted out, so it
     * must stop; a task queued after that starts a new worker.
     */
    public Runnable nextTask() {
        synchronized (queue) {
            Runnable next = queue.poll();
            if (next == null) {
                workers--;
            }
            return next;
        }
    }
}
