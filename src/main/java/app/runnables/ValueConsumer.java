package app.runnables;

/** The caller's receiver of one value, which TaskRunnable kind 1 hands over. */
public interface ValueConsumer {
    /**
     * Takes Object, so the receiver must cast to the type it expects.
     */
    void accept(Object value);
}
