package futures

/** Starts the work that completes [completer]; returns a tag describing that work. */
interface FutureResolver {
    /**
     * The tag may be null, and completer need not be done on return.
     */
    fun attach(completer: ResultCompleter): Any?
}
