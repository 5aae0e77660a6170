package util

/** Precondition checks that throw the standard exceptions. */
object Checks {

    @JvmStatic
    fun checkArgument(expression: Boolean) {
        // Throws with no message, so only the stack trace shows which check failed.
        if (!expression) throw IllegalArgumentException()
    }

    /**
     * Returns the reference unchanged but typed non-null.
     */
    @JvmStatic
    fun <T> checkStateNotNull(reference: T?): T = reference ?: throw IllegalStateException()
}
