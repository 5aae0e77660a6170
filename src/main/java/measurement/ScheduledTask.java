package measurement;

/** The frontend's scheduled work: kind 0 fetches trigger URIs, kind 2 loads TCF data. */
public final class ScheduledTask extends ScheduledRunnable {

    private final ScionFrontend frontend;
    private final int kind;

    public ScheduledTask(ScionFrontend frontend, TaskOwner owner, int kind) {
        super(owner);
        this.frontend = frontend;
        this.kind = kind;
    }

    @Override
    public void execute() {
        // Any kind other than 0 loads TCF data.
        if (kind == 0) {
            frontend.fetchTriggerUris();
        } else {
            frontend.loadTcfData();
        }
    }
}
