package upstream

/** A unit of loading work; the load itself is the caller's. */
interface LoadTask
