package measurement;

/** A value marked as safe to show in logs. */
public final class SafeValue {

    public final String value;

    public SafeValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Concatenation prints the raw value, with nothing masked.
        return value;
    }
}
