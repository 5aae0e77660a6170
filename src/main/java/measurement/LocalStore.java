package measurement;

/** The local measurement database. */
public final class LocalStore extends ScionComponent {

    static final String DATABASE = "google_app_measurement_local.db";

    public LocalStore(MeasurementHost host) {
        super(host);
    }

    /** Deletes the local database and so all data kept in it. */
    public void resetData() {
        // deleteDatabase's result is not checked, so a database that does not exist is no error.
        host.context.deleteDatabase(DATABASE);
    }
}
