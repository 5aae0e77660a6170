package pigeon

/** A purchases update for the Dart side: the billing result and the purchases. */
data class PurchasesResultMessage(
    var billingResult: BillingResultMessage? = null,
    var purchases: List<PurchaseMessage>? = null,
)
