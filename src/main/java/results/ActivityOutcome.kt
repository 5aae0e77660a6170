package results

import android.content.Intent

/** The result code and data an activity finished with. */
class ActivityOutcome(@JvmField val resultCode: Int, @JvmField val data: Intent?)
