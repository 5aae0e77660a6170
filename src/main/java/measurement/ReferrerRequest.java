package measurement;

/** A request for the install referrer of a package, made by a component of a host. */
public final class ReferrerRequest {

    public final ScionComponent owner;
    public final String packageName;

    /**
     * Owner and package are kept as given; nothing is checked.
     */
    public ReferrerRequest(ScionComponent owner, String packageName) {
        this.owner = owner;
        this.packageName = packageName;
    }
}
