package measurement;

/** What scheduled work runs under: a worker scheduler, and a check that the owner has started. */
public interface TaskOwner {

    /**
     * Work for this owner is expected to run on this scheduler's worker thread.
     */
    WorkerScheduler getScheduler();

    /** Throws while the owner has not started. */
    void checkReady();
}
