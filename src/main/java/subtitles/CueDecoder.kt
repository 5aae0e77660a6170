package subtitles

/**
 * Decoder of serialized cues, held by ComponentAdapter(kind) for every kind but 7. Nothing is
 * called on it in this library; the player that owns it drives decoding.
 */
class CueDecoder
