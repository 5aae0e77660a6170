package common

import android.database.Cursor
import android.net.Uri

/** Queries a fonts provider; [close] releases it. */
interface QuerySource {
    /**
     * May return null; callers must check before reading the cursor.
     */
    fun query(uri: Uri, projection: Array<String>?, selectionArgs: Array<String>?): Cursor?

    fun close()
}
