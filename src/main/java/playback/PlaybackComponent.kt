package playback

/** A component of the player; the adapter is handed on as one, nothing is called on it. */
interface PlaybackComponent
