package upstream

/** What a loader does after a failed load: retry after [retryDelayMs], or stop. */
class RetryAction(@JvmField val retry: Boolean, @JvmField val retryDelayMs: Long)
