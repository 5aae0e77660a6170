package measurement;

/** One measurement flag: a name (also its meta-data key) and a default value. */
public final class Flag {

    public final String name;
    private final Object defaultValue;

    public Flag(String name, Object defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /** The override when one is given, else the default. */
    public Object get(Object override) {
        // The default's type decides how MeasurementConfig casts the result, so a meta-data
        // override must have a matching type.
        return override != null ? override : defaultValue;
    }
}
