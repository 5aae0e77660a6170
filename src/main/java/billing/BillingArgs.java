package billing;

/**
 * The arguments of a billing request. The timeout job built from them (kind 21) does not read
 * them.
 */
public final class BillingArgs {
}
