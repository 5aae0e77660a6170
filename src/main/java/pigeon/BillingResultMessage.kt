package pigeon

/** A billing result as the Dart side reads it. */
data class BillingResultMessage(val responseCode: Long, val debugMessage: String)
