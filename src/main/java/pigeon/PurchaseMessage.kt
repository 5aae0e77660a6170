package pigeon

/** A purchase as the Dart side reads it. */
data class PurchaseMessage(
    val orderId: String?,
    val purchaseToken: String,
    val products: List<String>,
    val purchaseTime: Long,
    val isAcknowledged: Boolean,
)
