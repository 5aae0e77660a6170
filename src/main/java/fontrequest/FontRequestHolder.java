package fontrequest;

import typeface.TypefaceCallback;

/** A pending font request and the callback its typeface goes to; callback may be null. */
public final class FontRequestHolder {
    /**
     * May be null; check before delivering a typeface.
     */
    public final TypefaceCallback callback;

    public FontRequestHolder(TypefaceCallback callback) {
        this.callback = callback;
    }
}
