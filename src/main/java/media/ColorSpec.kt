package media

import android.media.MediaFormat

/** Maps ISO/IEC 23001-8 colour codes to the MediaFormat colour constants a track holds. */
object ColorSpec {

    /** Transfer characteristics to a COLOR_TRANSFER constant, or -1 when unmapped. */
    @JvmStatic
    fun transferFromIso(code: Int): Int = when (code) {
        // Several codes collapse to one constant, so the mapping cannot be reversed. Callers must
        // handle -1.
        1, 6, 7 -> MediaFormat.COLOR_TRANSFER_SDR_VIDEO
        16 -> MediaFormat.COLOR_TRANSFER_ST2084
        18 -> MediaFormat.COLOR_TRANSFER_HLG
        else -> -1
    }

    /** Colour primaries to a COLOR_STANDARD constant, or -1 when unmapped. */
    @JvmStatic
    fun spaceFromIso(code: Int): Int = when (code) {
        1 -> MediaFormat.COLOR_STANDARD_BT709
        4, 5, 6, 7 -> MediaFormat.COLOR_STANDARD_BT601_PAL
        9 -> MediaFormat.COLOR_STANDARD_BT2020
        else -> -1
    }
}
