package storage

import messaging.Messenger
import pigeon.MessageCodec
import replies.ReplyAdapter
import java.util.concurrent.Executor

/**
 * A named channel on the messenger: messages are encoded with codec, and a reply is decoded and
 * handed to its ReplyAdapter, on replyExecutor when one is given, else on the messenger's thread.
 * kind is the role the channel was made for (25: a callback api's channel).
 */
class MessageChannel(
    val messenger: Messenger,
    val name: String,
    val codec: MessageCodec,
    val replyExecutor: Executor?,
    val kind: Int,
) {

    fun send(message: Any?, reply: ReplyAdapter?) {
        // With no adapter, null goes to the messenger as the reply callback.
        val binaryReply = reply?.let {
            Messenger.BinaryReply { bytes ->
                val decoded = codec.decode(bytes)
                // Decoding always runs on the messenger's thread. Only the adapter call moves to
                // replyExecutor.
                if (replyExecutor == null) it.reply(decoded) else replyExecutor.execute { it.reply(decoded) }
            }
        }
        // encode throws IllegalArgumentException for an unsupported value before anything is sent.
        messenger.send(name, codec.encode(message), binaryReply)
    }
}
