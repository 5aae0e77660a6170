package billing

/**
 * A purchase the billing service reports.
 */
data class Purchase(
    val orderId: String?,
    val purchaseToken: String,
    val products: List<String>,
    val purchaseTime: Long,
    val isAcknowledged: Boolean,
)
