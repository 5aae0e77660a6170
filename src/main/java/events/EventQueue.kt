package events

/**
 * The video player's event sink, handed in by the host (the engine's event channel). Each event is
 * a map whose "event" entry names it.
 */
interface EventQueue {

    /**
     * Every map sent must hold an "event" entry naming the event.
     */
    fun send(event: Map<String, Any>)
}
