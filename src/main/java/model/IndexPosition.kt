package model

/** How far an index has been brought up to date. */
class IndexPosition private constructor() {
    /**
     * The constructor is private, so NONE is the only instance made here.
     */
    companion object {
        /** The position before every document: nothing is indexed yet. */
        @JvmField
        val NONE = IndexPosition()
    }
}
