package exceptions;

/** Where a task's uncaught failure goes. */
public final class ExceptionHandling {
    private ExceptionHandling() {
    }

    /**
     * Hands a failure that escaped a task run for context to the current thread's uncaught
     * exception handler, so it is reported without stopping the caller.
     */
    public static void handleUncaught(Object context, Throwable e) {
        Thread thread = Thread.currentThread();
        // context is not consulted; a thread with no handler of its own uses its thread group's.
        thread.getUncaughtExceptionHandler().uncaughtException(thread, e);
    }
}
