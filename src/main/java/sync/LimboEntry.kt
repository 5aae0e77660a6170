package sync

import model.EntryKey

/**
 * A document in limbo: the local view holds it but the server's view may not. receivedDocument is
 * set once the server has sent the document.
 */
class LimboEntry(@JvmField val key: EntryKey, @JvmField var receivedDocument: Boolean)
