package encoding

/** Encodes one value as text. The app registers one for each type it sends. */
fun interface ValueEncoder {
    /**
     * A fun interface, so a lambda can be registered as an encoder.
     */
    fun encode(value: Any): String
}
