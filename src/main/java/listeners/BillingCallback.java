package listeners;

import billing.BillingOutcome;

import java.util.List;

import purchases.PurchasesCallback;

import tasks.TaskCompletion;

/**
 * The callback of one billing call: whatever answer arrives completes its TaskCompletion, where
 * the caller reads it back. Each method is the answer of one kind of call.
 */
public class BillingCallback implements PurchasesCallback {

    /**
     * There is one completion per billing call, so this callback must not be shared between calls.
     */
    public final TaskCompletion completion;

    public BillingCallback(TaskCompletion completion) {
        this.completion = completion;
    }

    public void onPurchaseResult(BillingOutcome result, List<?> purchases) {
        completion.complete(result, purchases);
    }

    @Override
    public void onPurchases(BillingOutcome result, List<?> purchases) {
        completion.complete(result, purchases);
    }

    public void onSkuDetails(BillingOutcome result, List<?> details) {
        completion.complete(result, details);
    }

    public void onProductDetails(BillingOutcome result, List<?> details) {
        // The list is passed through as given, including null or empty.
        completion.complete(result, details);
    }

    public void onResult(BillingOutcome result) {
        // Answers without a list pass null as the second value, not an empty list.
        completion.complete(result, null);
    }

    public void onConsumed(BillingOutcome result) {
        completion.complete(result, null);
    }

    public void onBillingConfig(BillingOutcome result) {
        completion.complete(result, null);
    }

    public void onPriceChange(BillingOutcome result) {
        completion.complete(result, null);
    }
}
