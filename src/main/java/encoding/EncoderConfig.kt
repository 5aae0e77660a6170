package encoding

/** The encoders registered for each value type. */
class EncoderConfig(private val encoders: Map<Class<*>, ValueEncoder>) {
    /**
     * Returns the map it was given, not a copy.
     */
    fun getEncoders(): Map<Class<*>, ValueEncoder> = encoders
}
