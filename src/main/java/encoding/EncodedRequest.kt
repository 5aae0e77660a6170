package encoding

/** Encodes values with the encoder registered for their exact class, else with [fallback]. */
class EncodedRequest(private val encoders: Map<Class<*>, ValueEncoder>) {
    lateinit var fallback: ValueEncoder

    /**
     * Exact class only: a subclass of a registered type goes to fallback.
     */
    fun encode(value: Any): String = (encoders[value.javaClass] ?: fallback).encode(value)
}
