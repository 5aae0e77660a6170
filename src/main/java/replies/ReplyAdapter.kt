package replies

import callbacks.ResultHandler

/**
 * Turns the Dart side's reply into a result for handler: a list of code, message and details is an
 * error, any other list a success, and no list means nothing listened on the channel. kind is the
 * role the adapter was made for (8: a callback api's reply).
 */
class ReplyAdapter(val handler: ResultHandler, val kind: Int) {

    fun reply(reply: Any?) {
        handler.handle(
            when {
                // A null reply, or any non-list, counts as no listener on the channel.
                reply !is List<*> -> Result.failure(IllegalStateException("Unable to establish connection on channel."))
                // An error list carries three items. Lists of zero or one item are successes.
                reply.size > 1 -> Result.failure(IllegalStateException("${reply[0]}: ${reply[1]}"))
                else -> Result.success(Unit)
            }
        )
    }
}
