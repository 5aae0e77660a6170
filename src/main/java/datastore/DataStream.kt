package datastore

import flows.ValueCollector
import flows.ValueStream

/** The stored values, emitted in order to every collector. */
class DataStream(vararg values: Any?) : ValueStream {
    /**
     * Copied at construction, so later changes to the varargs array do not show.
     */
    private val values = values.toList()

    override suspend fun collect(collector: ValueCollector) {
        for (value in values) collector.emit(value)
    }
}
