package fragments

/** Holds the pages and the activity launches still waiting for their result, newest last. */
class PageManager {
    /**
     * A deque with the newest last: the most recent launch is at the tail.
     */
    @JvmField
    val launchedRequests = java.util.ArrayDeque<LaunchedRequest>()

    @JvmField
    val store = PageStore()
}
