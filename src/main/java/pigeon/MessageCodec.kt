/*
 * encode writes a value recursively through a DataOutputStream into memory and wraps the bytes.
 * decode reads one value from the buffer's current position and advances it, and read recurses for
 * lists. A message goes out as its type byte followed by a LIST of its fields. read rebuilds the
 * message by casting those fields by position, so the field order in write must match the indexes
 * in read.
 */
package pigeon

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Encodes the values sent to the Dart side to bytes and decodes them back: null, booleans, ints,
 * longs, strings, lists and the messages of this package. Each value is a type byte and its
 * content, big-endian; a message is written as the list of its fields. Any other value throws
 * IllegalArgumentException.
 */
class MessageCodec private constructor() {

    companion object {
        @JvmField
        val INSTANCE = MessageCodec()

        /**
         * These are the type bytes on the wire; the reader on the other side must use the same
         * numbers.
         */
        private const val NULL = 0
        private const val TRUE = 1
        private const val FALSE = 2
        private const val INT = 3
        private const val LONG = 4
        private const val STRING = 7
        private const val LIST = 12
        /**
         * writeByte keeps the low eight bits, so 128 goes out as byte 0x80, and read masks with
         * 0xFF to get 128 back instead of -128.
         */
        private const val BILLING_RESULT = 128
        private const val PURCHASE = 129
        private const val PURCHASES_RESULT = 130
    }

    fun encode(value: Any?): ByteBuffer {
        val bytes = ByteArrayOutputStream()
        write(DataOutputStream(bytes), value)
        return ByteBuffer.wrap(bytes.toByteArray())
    }

    /** Reads one value from the buffer's position; null bytes give null. */
    fun decode(buffer: ByteBuffer?): Any? = if (buffer == null) null else read(buffer)

    private fun write(out: DataOutputStream, value: Any?) {
        when (value) {
            null -> out.writeByte(NULL)
            true -> out.writeByte(TRUE)
            false -> out.writeByte(FALSE)
            is Int -> { out.writeByte(INT); out.writeInt(value) }
            is Long -> { out.writeByte(LONG); out.writeLong(value) }
            is String -> {
                // The length prefix counts UTF-8 bytes, not chars: tökén-2 has 7 chars but 9
                // bytes.
                val utf8 = value.toByteArray(Charsets.UTF_8)
                out.writeByte(STRING); out.writeInt(utf8.size); out.write(utf8)
            }
            is List<*> -> { out.writeByte(LIST); out.writeInt(value.size); value.forEach { write(out, it) } }
            is BillingResultMessage -> fields(out, BILLING_RESULT, value.responseCode, value.debugMessage)
            is PurchaseMessage -> fields(out, PURCHASE, value.orderId, value.purchaseToken, value.products, value.purchaseTime, value.isAcknowledged)
            is PurchasesResultMessage -> fields(out, PURCHASES_RESULT, value.billingResult, value.purchases)
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    private fun fields(out: DataOutputStream, type: Int, vararg fields: Any?) {
        out.writeByte(type)
        write(out, fields.asList())
    }

    /**
     * The list casts are unchecked, so element types are not verified here, and a wrong element
     * fails only later where it is used.
     */
    @Suppress("UNCHECKED_CAST")
    private fun read(buffer: ByteBuffer): Any? = when (val type = buffer.get().toInt() and 0xFF) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        // ByteBuffer reads big-endian unless its order was changed, which matches what
        // DataOutputStream wrote.
        INT -> buffer.int
        LONG -> buffer.long
        STRING -> ByteArray(buffer.int).also { buffer.get(it) }.toString(Charsets.UTF_8)
        LIST -> List(buffer.int) { read(buffer) }
        BILLING_RESULT -> (read(buffer) as List<*>).let { BillingResultMessage(it[0] as Long, it[1] as String) }
        PURCHASE -> (read(buffer) as List<*>).let {
            PurchaseMessage(it[0] as String?, it[1] as String, it[2] as List<String>, it[3] as Long, it[4] as Boolean)
        }
        PURCHASES_RESULT -> (read(buffer) as List<*>).let {
            PurchasesResultMessage(it[0] as BillingResultMessage?, it[1] as List<PurchaseMessage>?)
        }
        else -> throw IllegalArgumentException("Unknown type byte: $type")
    }
}
