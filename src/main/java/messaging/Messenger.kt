package messaging

import java.nio.ByteBuffer

/**
 * The engine's binary messenger, handed in by the host.
 */
interface Messenger {

    /** Sends message on channel. reply, when given, gets the answer's bytes, or null when nothing listens. */
    fun send(channel: String, message: ByteBuffer?, reply: BinaryReply?)

    /**
     * A fun interface, so Kotlin callers can pass a lambda as the reply.
     */
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }
}
