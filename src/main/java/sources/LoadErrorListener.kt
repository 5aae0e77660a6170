package sources

import java.io.IOException

/** The caller's listener for errors of a tracked load. */
fun interface LoadErrorListener {
    /**
     * A fun interface, so a Kotlin lambda can stand for it.
     */
    fun reportError(error: IOException)
}
