package fragments

import android.view.View

/** A page that may be shown as a dialog; its view observer throws when a dialog page has no view. */
open class DialogPage(@JvmField var showsDialog: Boolean) {
    /** The view that onCreateView() returned, or null before it has run. */
    @JvmField var view: View? = null
}
