package measurement;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** The host's single worker thread: measurement work is posted to it and checks it runs there. */
public final class WorkerScheduler extends ScionComponent {

    private volatile Thread worker;
    /**
     * One thread, so posted tasks run in order, one at a time.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Measurement Worker");
        // A daemon thread, so it does not keep the process's JVM from exiting.
        thread.setDaemon(true);
        // Recorded when the executor creates the thread. Until the first post it is null, so every
        // check fails.
        worker = thread;
        return thread;
    });

    public WorkerScheduler(MeasurementHost host) {
        super(host);
    }

    /** The future tells when and how the task ended. */
    public Future<?> post(Runnable task) {
        // submit keeps a task's exception in the Future, so it is not thrown on the worker.
        return executor.submit(task);
    }

    @Override
    public void checkOnWorkerThread() {
        if (Thread.currentThread() != worker) {
            throw new IllegalStateException("Call expected from worker thread");
        }
    }
}
