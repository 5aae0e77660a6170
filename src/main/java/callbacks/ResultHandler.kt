package callbacks

import android.util.Log

/**
 * Handles the outcome of a message sent to the Dart side: a failure is logged at priority (an
 * android.util.Log level, 6 is ERROR).
 */
class ResultHandler(val priority: Int) {

    fun handle(result: Result<Unit>) {
        // Success does nothing; a failure with no message logs "null".
        result.exceptionOrNull()?.let { Log.println(priority, "BillingCallbackApi", "Message not delivered: ${it.message}") }
    }
}
