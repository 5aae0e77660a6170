package fragments

/** A page that may be shown as a dialog; its view observer throws when a dialog page has no view. */
open class DialogPage(@JvmField var showsDialog: Boolean)
