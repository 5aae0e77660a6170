package results

/** Receives the outcome of an activity launched for a result. */
interface OutcomeCallback {
    /**
     * result is nullable and untyped, so implementations check what arrives.
     */
    fun onOutcome(result: Any?)
}
