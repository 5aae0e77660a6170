package purchases;

import billing.BillingOutcome;

import java.util.List;

/**
 * Gets the answer of a purchases query: its result and the purchases found.
 */
public interface PurchasesCallback {

    /**
     * The element type is unchecked, so implementations cast what they get.
     */
    void onPurchases(BillingOutcome result, List<?> purchases);
}
