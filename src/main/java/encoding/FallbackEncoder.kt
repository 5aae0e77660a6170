package encoding

/** Used for a type with no registered encoder: it refuses the value. */
class FallbackEncoder : ValueEncoder {
    /**
     * Never returns: every value that reaches it throws IllegalArgumentException naming its class.
     */
    override fun encode(value: Any): String =
        throw IllegalArgumentException("Couldn't find encoder for type ${value.javaClass.name}")
}
