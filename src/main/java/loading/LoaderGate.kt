package loading

/** Whether the loaded data is ready; read and written under [LOCK]. The load that sets it is the caller's. */
object LoaderGate {
    @JvmField
    val LOCK = Any()

    /**
     * Take LOCK for every read and write; the field is not volatile.
     */
    @JvmField
    var loaded = false
}
