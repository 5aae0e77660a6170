package billing

/**
 * One product of a product query: its id and its type (inapp, subs or play_pass_subs).
 */
class ProductEntry(val productId: String, val productType: String)
