package measurement;

/** The measurement module that start-up creates for the host. */
public final class MeasurementModule extends ScionComponent {

    /**
     * Created by start-up, not by the host constructor.
     */
    public MeasurementModule(MeasurementHost host) {
        super(host);
    }
}
