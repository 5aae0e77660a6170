package dispatchers;

/** Runs tasks somewhere: on a thread, a looper or a pool. context is what the task runs for. */
public interface TaskDispatcher {
    /**
     * The task may run later, on another thread, after dispatch returns.
     */
    void dispatch(Object context, Runnable task);
}
