package translators

import billing.BillingOutcome
import billing.Purchase
import pigeon.BillingResultMessage
import pigeon.PurchaseMessage

/**
 * Translates billing values into the messages the Dart side reads.
 */
object Translator {

    /**
     * Widened with toLong() to fit the message's Long field.
     */
    fun fromBillingResult(result: BillingOutcome): BillingResultMessage =
        BillingResultMessage(result.responseCode.toLong(), result.debugMessage)

    /** Every item must be a Purchase. A null list gives an empty one. */
    fun fromPurchaseList(purchases: List<*>?): List<PurchaseMessage> = purchases.orEmpty().map {
        // Any item that is not a Purchase throws ClassCastException.
        val purchase = it as Purchase
        PurchaseMessage(purchase.orderId, purchase.purchaseToken, purchase.products, purchase.purchaseTime, purchase.isAcknowledged)
    }
}
