package upstream

/** The loader's shared answers to a load error. */
object TaskLoader {
    /** Stop loading: the error is final. */
    @JvmField
    val NO_RETRY = RetryAction(false, 0L)
}
