package fragments

/** The app's own page (fragment), which receives activity results. The caller hands it in. */
interface Page {
    /** Unique id of this page within its manager. */
    val who: String

    /**
     * data may be null when the result carries no intent.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?)
}
