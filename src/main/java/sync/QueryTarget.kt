package sync

/** What a query asks the index store to serve. */
class QueryTarget
