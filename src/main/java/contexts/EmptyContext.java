package contexts;

/** The context with nothing in it: no exception handler of its own. */
public final class EmptyContext {
    /**
     * The only instance; the private constructor keeps it that way, so identity comparison works.
     */
    public static final EmptyContext instance = new EmptyContext();

    private EmptyContext() {
    }

    @Override
    public String toString() {
        return "EmptyContext";
    }
}
