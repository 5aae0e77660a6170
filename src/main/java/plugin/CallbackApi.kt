package plugin

import messaging.Messenger

/**
 * The Dart side's callback api: its messages go out on messenger.
 */
class CallbackApi(val messenger: Messenger)
